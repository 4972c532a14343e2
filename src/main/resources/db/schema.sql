-- Tables of the tk.mybatis entities: one per entity, columns from the entity (@Column names, else the snake_case of the property).

CREATE TABLE IF NOT EXISTS `adjust_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `adjust_no` VARCHAR(255),
    `order_id` BIGINT,
    `order_no` VARCHAR(255),
    `order_refund_id` BIGINT,
    `refund_no` VARCHAR(255),
    `student_id` BIGINT,
    `biz_unit_code` VARCHAR(255),
    `adjust_type` INT,
    `adjust_price` BIGINT,
    `adjust_reason` TEXT,
    `attachment_urls` TEXT,
    `account_type` INT,
    `account_name` VARCHAR(255),
    `account_no` VARCHAR(255),
    `bank_name` VARCHAR(255),
    `is_need_mod_account` INT,
    `approve_no` VARCHAR(255),
    `approve_status` INT,
    `approve_time` DATETIME,
    `pay_status` INT,
    `payment_status` INT,
    `fail_reason` TEXT,
    `refuse_reason` TEXT,
    `is_completed` INT,
    `completed_time` DATETIME,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `is_deleted` INT DEFAULT 0,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `approve_pending` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `sp_no` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `approve_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `sp_no` VARCHAR(255),
    `apply_time` DATETIME,
    `applyer_wework_user_id` VARCHAR(255),
    `applyer_wework_party_id` VARCHAR(255),
    `sp_name` VARCHAR(255),
    `sp_info` TEXT,
    `sp_status` INT,
    `template_id` VARCHAR(255),
    `pay_time` DATETIME,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `account_type_str` VARCHAR(255),
    `pay_failed_reason` TEXT,
    `is_pay_apply` TINYINT(1),
    `is_delete` TINYINT(1),
    `is_sync_report` TINYINT(1),
    `pay_company` VARCHAR(255),
    `account_name` VARCHAR(255),
    `template_type` INT,
    `pay_amount` DECIMAL(20,4),
    `bank_no` VARCHAR(255),
    `bank_name` VARCHAR(255),
    `pay_status` INT,
    `applyer_id` BIGINT,
    `notifyer` VARCHAR(255),
    `apply_data` TEXT,
    `comments` TEXT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `approve_report` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `company` VARCHAR(255),
    `corp_id` VARCHAR(255),
    `sp_no` VARCHAR(255),
    `summary` TEXT,
    `pay_time` DATETIME,
    `fee_type_name` VARCHAR(255),
    `node_str` VARCHAR(255),
    `project_str` VARCHAR(255),
    `research_name` VARCHAR(255),
    `check_loan_name` VARCHAR(255),
    `check_loan_account` VARCHAR(255),
    `invoice_count` INT,
    `amount` DECIMAL(20,4),
    `check_amount` DECIMAL(20,4),
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bank_account` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `bank_name` VARCHAR(255),
    `bank_code` VARCHAR(255),
    PRIMARY KEY (`id`)
);
-- Reference data no job creates: the payee banks (code as the pay center's bank transfer takes it)
INSERT IGNORE INTO `bank_account` (`id`, `bank_name`, `bank_code`) VALUES
    (1, '中国工商银行', 'ICBC'),
    (2, '中国农业银行', 'ABC'),
    (3, '中国银行', 'BOC'),
    (4, '中国建设银行', 'CCB'),
    (5, '交通银行', 'COMM'),
    (6, '招商银行', 'CMB'),
    (7, '中国邮政储蓄银行', 'PSBC'),
    (8, '兴业银行', 'CIB'),
    (9, '上海浦东发展银行', 'SPDB'),
    (10, '中国光大银行', 'CEB'),
    (11, '中信银行', 'CITIC'),
    (12, '中国民生银行', 'CMBC');

CREATE TABLE IF NOT EXISTS `biz_unit` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `status` INT,
    `biz_unit_name` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `corp_id` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `biz_unit_pay_setting` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_unit_code` VARCHAR(255),
    `app_id` VARCHAR(255),
    `secret` VARCHAR(255),
    `corp_id` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `corp_protocol` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `contract_template_id` VARCHAR(255),
    `code` VARCHAR(255),
    `name` VARCHAR(255),
    `corp_id` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `exam_type` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `exam_type_code` VARCHAR(255),
    `exam_type_name` VARCHAR(255),
    `corp_id` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `flow_template_config` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `template_type` INT,
    `template_name` VARCHAR(255),
    `template_id` VARCHAR(255),
    `is_pay_apply` INT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `flow_template_detail` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `template_info` TEXT,
    `template_id` VARCHAR(255),
    `flow_template_config_id` BIGINT,
    `template_type` INT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `interview_score` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `recruit_area` VARCHAR(255),
    `agency` VARCHAR(255),
    `recruit_agency` VARCHAR(255),
    `position_name` VARCHAR(255),
    `recruit_code` VARCHAR(255),
    `recruit_count` INT,
    `ranking` INT,
    `student_name` VARCHAR(255),
    `admission_number` VARCHAR(255),
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `score` DECIMAL(20,4),
    `bscore` DECIMAL(20,4),
    `mscore` DECIMAL(20,4),
    `exam_period` VARCHAR(255),
    `is_processed` TINYINT(1),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `msg_consume_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `topic` TEXT,
    `content` TEXT,
    `unq_tag` VARCHAR(255),
    `status` INT,
    `failed_reason` TEXT,
    `recv_count` INT,
    `md5_str` VARCHAR(255),
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `org_pay_channel` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `org_id` BIGINT,
    `pay_channel_id` BIGINT,
    `url` TEXT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `org_pay_setting` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `app_id` VARCHAR(255),
    `secret` VARCHAR(255),
    `pay_award_app_id` VARCHAR(255),
    `org_id` BIGINT,
    `company_tag` VARCHAR(255),
    `biz_id` BIGINT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `pay_channel` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `name` VARCHAR(255),
    `channel_type` INT,
    `is_wework_pay_online` TINYINT(1),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `pay_setting` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `app_id` VARCHAR(255),
    `secret` VARCHAR(255),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `position` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `exam_type_code` VARCHAR(255),
    `lowest_score` BIGINT,
    `exam_period` VARCHAR(255),
    `recruit_code` VARCHAR(255),
    `max_sale_count` INT,
    `num` VARCHAR(255),
    `position_name` VARCHAR(255),
    `recruit_area` VARCHAR(255),
    `recruit_agency` VARCHAR(255),
    `agency` VARCHAR(255),
    `recruit_count` INT,
    `remark` TEXT,
    `degree` VARCHAR(255),
    `education` VARCHAR(255),
    `major` VARCHAR(255),
    `political_status` VARCHAR(255),
    `recruit_rate` INT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `position_interview` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `num` VARCHAR(255),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `exam_type_code` VARCHAR(255),
    `exam_period` VARCHAR(255),
    `agency` VARCHAR(255),
    `recruit_agency` VARCHAR(255),
    `position_name` VARCHAR(255),
    `recruit_code` VARCHAR(255),
    `recruit_count` INT,
    `admission_number` VARCHAR(255),
    `candidate_name` VARCHAR(255),
    `written_score` BIGINT,
    `lowest_score` BIGINT,
    `exam_rank` INT,
    `remark` TEXT,
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `diff_score` BIGINT,
    `defend_type` INT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `product_type` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `is_system` INT,
    `product_type_name` VARCHAR(255),
    `remark` TEXT,
    `status` INT,
    `product_type_code` VARCHAR(255),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `protocol` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `product_type_code` VARCHAR(255),
    `name` VARCHAR(255),
    `protocol_code` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `protocol_rule` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `protocol_code` VARCHAR(255),
    `from_rule_id` BIGINT,
    `rule_description` TEXT,
    `special_mark` VARCHAR(255),
    `judge_function` VARCHAR(255),
    `judge_sort` INT,
    `action` VARCHAR(255),
    `action_param` TEXT,
    `front_param` TEXT,
    PRIMARY KEY (`id`)
);
-- Reference data no job creates: the protocols of ProtocolCodeEnum (no product type restriction) and the rules
-- of a few of them, one per ActionEnum action (from_rule_id 0 = first judgement; ids are fixed, the rule walk counts on them)
INSERT IGNORE INTO `protocol` (`id`, `product_type_code`, `name`, `protocol_code`) VALUES
    (1, '', '非协议', 'F'),
    (2, '', 'B协议', 'B'),
    (3, '', 'M协议', 'M'),
    (4, '', 'SM协议', 'SM'),
    (5, '', 'DM协议', 'DM'),
    (6, '', 'Q协议', 'Q'),
    (7, '', 'GQ协议', 'GQ'),
    (8, '', 'S协议', 'S'),
    (9, '', 'QA协议', 'QA'),
    (10, '', 'D协议', 'D'),
    (11, '', 'DJ协议', 'DJ'),
    (12, '', 'DY协议', 'DY'),
    (13, '', 'GJ协议', 'GJ'),
    (14, '', 'JW协议', 'JW'),
    (15, '', 'W协议', 'W'),
    (16, '', 'G协议', 'G'),
    (17, '', 'X协议', 'X'),
    (18, '', 'Y协议', 'Y'),
    (19, '', 'SY协议', 'SY'),
    (20, '', 'AZ协议', 'AZ'),
    (21, '', 'Z协议', 'Z'),
    (22, '', 'H协议', 'H'),
    (23, '', 'L协议', 'L'),
    (24, '', 'GK协议', 'GK'),
    (25, '', 'K协议', 'K'),
    (26, '', 'J协议', 'J'),
    (27, '', 'JD协议', 'JD'),
    (28, '', 'JC协议', 'JC'),
    (29, '', 'C协议', 'C'),
    (30, '', 'CA协议', 'CA'),
    (31, '', 'CB协议', 'CB'),
    (32, '', 'CD协议', 'CD'),
    (33, '', 'N协议', 'N'),
    (34, '', 'NL协议', 'NL'),
    (35, '', 'ND协议', 'ND'),
    (36, '', 'A协议', 'A'),
    (37, '', 'E协议', 'E'),
    (38, '', 'I协议', 'I'),
    (39, '', 'O协议', 'O'),
    (40, '', 'P协议', 'P'),
    (41, '', 'SP协议', 'SP'),
    (42, '', 'R协议', 'R'),
    (43, '', 'T协议', 'T'),
    (44, '', 'U协议', 'U'),
    (45, '', 'DK协议', 'DK'),
    (46, '', 'JQ协议', 'JQ'),
    (47, '', 'JZ协议', 'JZ'),
    (48, '', 'JS协议', 'JS'),
    (49, '', 'JM协议', 'JM'),
    (50, '', 'JA协议', 'JA'),
    (51, '', 'JN协议', 'JN'),
    (52, '', 'AA协议', 'AA'),
    (53, '', 'SN协议', 'SN'),
    (54, '', 'SQ协议', 'SQ'),
    (55, '', 'SJ协议', 'SJ');
INSERT IGNORE INTO `protocol_rule` (`id`, `protocol_code`, `from_rule_id`, `rule_description`, `special_mark`,
    `judge_function`, `judge_sort`, `action`, `action_param`, `front_param`) VALUES
    (1, 'B', 0, '未进面试退', NULL, 'notPassed', 1, 'refund', '', ''),
    (2, 'B', 0, '进面试', NULL, 'passed', 2, 'settle', '', ''),
    (3, 'B', 2, '未被录取退', NULL, 'notHired', 1, 'refund', '', ''),
    (4, 'B', 2, '录取', NULL, 'hired', 2, 'settle', '', ''),
    (5, 'S', 0, '未进面试退', NULL, 'notPassed', 1, 'refund', '', ''),
    (6, 'S', 0, '进面试', NULL, 'passed', 2, 'settle', '', ''),
    (7, 'S', 6, '未被录取赠送', NULL, 'notHired', 1, 'supply', '', ''),
    (8, 'S', 6, '录取退', NULL, 'hired', 2, 'refund', '', ''),
    (9, 'X', 0, '先交', NULL, 'downPay', 1, 'payment', '', ''),
    (10, 'X', 9, '补交尾款', NULL, 'supplyPaid', 1, 'paymentRemain', '', ''),
    (11, 'X', 10, '1年内未被任一考试录取退费', NULL, 'oneYearAllNotHired', 1, 'refund', '', ''),
    (12, 'X', 10, '1年内录取', NULL, 'oneYearHasHired', 2, 'settle', '', '');

CREATE TABLE IF NOT EXISTS `setting` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `param_value` TEXT,
    `param_name` TEXT,
    `description` TEXT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `subject` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `subject_code` VARCHAR(255),
    `subject_name` VARCHAR(255),
    `corp_id` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `user_biz_unit` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `user_id` BIGINT,
    `biz_unit_code` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `wework_file` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `corp_id` VARCHAR(255),
    `media_id` VARCHAR(255),
    `file_name` VARCHAR(255),
    `url` TEXT,
    `create_time` DATETIME,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `cgroup` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `front_money` BIGINT,
    `is_full_pay_required` INT,
    `max_sale_count` INT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `cgroup_course` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `cgroup_id` BIGINT,
    `course_id` BIGINT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `course` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `product_id` BIGINT,
    `branch_school_id` BIGINT,
    `course_code` VARCHAR(255),
    `course_name` VARCHAR(255),
    `cover_url_media_id` TEXT,
    `cover_url` TEXT,
    `start_date` DATETIME,
    `end_date` DATETIME,
    `biz_unit_code` VARCHAR(255),
    `is_show_sale_course_count` INT,
    `is_position_required` INT,
    `teacher_id` BIGINT,
    `remark` TEXT,
    `status` INT,
    `offline_reason` TEXT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `discount` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `pid` BIGINT,
    `discount_no` VARCHAR(255),
    `name` VARCHAR(255),
    `type` INT,
    `way` INT,
    `amount` BIGINT,
    `biz_unit_code` VARCHAR(255),
    `exam_type_code` VARCHAR(255),
    `apply_all_course` INT,
    `discount_condition` VARCHAR(255),
    `mobile` VARCHAR(255),
    `student_name` VARCHAR(255),
    `validate_date_start` DATETIME,
    `validate_date_end` DATETIME,
    `stock` INT,
    `sale_count` INT,
    `status` INT,
    `is_enabled` INT,
    `approve_no` VARCHAR(255),
    `approve_status` INT,
    `attachment_url` TEXT,
    `remark` TEXT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `is_deleted` INT DEFAULT 0,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `discount_apply_scope` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `discount_id` BIGINT,
    `business_type` INT,
    `business_data_id` BIGINT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `discount_condition_student` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `discount_id` BIGINT,
    `student_name` VARCHAR(255),
    `mobile` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `discount_share` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `discount_id` BIGINT,
    `user_id` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_access_token` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `sciener_account_id` BIGINT,
    `access_token` VARCHAR(255),
    `refresh_token` VARCHAR(255),
    `expires_time` DATETIME,
    `biz_id` BIGINT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_base` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `name` VARCHAR(255),
    `biz_id` BIGINT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_bed` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `dorm_student_id` BIGINT,
    `room_id` BIGINT,
    `bed_no` VARCHAR(255),
    `status` INT,
    `room_no` VARCHAR(255),
    `biz_id` BIGINT,
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_checkout_task` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `status` INT,
    `dorm_student_id` BIGINT,
    `num` VARCHAR(255),
    `reporter_type` INT,
    `follow_user_id` BIGINT,
    `biz_id` BIGINT,
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_clean_task` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `num` VARCHAR(255),
    `room_id` BIGINT,
    `bed_id` BIGINT,
    `report_mobile` VARCHAR(255),
    `reporter_name` VARCHAR(255),
    `reporter_type` INT,
    `clean_time` DATETIME,
    `status` INT,
    `urls` TEXT,
    `follow_user_id` BIGINT,
    `biz_id` BIGINT,
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_cleaner` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `mobile` VARCHAR(255),
    `name` VARCHAR(255),
    `block` INT,
    `open_id` VARCHAR(255),
    `biz_id` BIGINT,
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_deposit_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `refunded` INT DEFAULT 0,
    `status` INT,
    `prepay_id` VARCHAR(255),
    `out_trade_no` VARCHAR(255),
    `pay_complete_time` DATETIME,
    `transaction_id` VARCHAR(255),
    `refund_complete_time` DATETIME,
    `refund_fail_reason` TEXT,
    `student_id` BIGINT,
    `amount` BIGINT,
    `out_refund_no` VARCHAR(255),
    `refund_id` VARCHAR(255),
    `apply_refund_time` DATETIME,
    `biz_id` BIGINT,
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_lock` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `sciener_username` VARCHAR(255),
    `lock_id` INT,
    `lock_name` VARCHAR(255),
    `lock_alias` VARCHAR(255),
    `lock_mac` VARCHAR(255),
    `electric_quantity` INT,
    `feature_value` TEXT,
    `has_gateway` INT,
    `lock_data` TEXT,
    `group_id` INT,
    `group_name` VARCHAR(255),
    `date` DATETIME,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `is_deleted` INT DEFAULT 0,
    PRIMARY KEY (`id`),
    UNIQUE KEY `uk_biz_lock` (`biz_id`, `lock_id`)
);

CREATE TABLE IF NOT EXISTS `dorm_maintain_task` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `reporter_type` INT,
    `reporter_id` BIGINT,
    `follow_user_id` BIGINT,
    `bed_id` BIGINT,
    `room_id` BIGINT,
    `num` VARCHAR(255),
    `remark` TEXT,
    `reporter_mobile` VARCHAR(255),
    `status` INT,
    `question_desc` TEXT,
    `urls` TEXT,
    `biz_id` BIGINT,
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_room` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `block` INT,
    `floor` INT,
    `status` INT,
    `gender` INT,
    `room_no` VARCHAR(255),
    `lock_id` INT,
    `bed_count` INT,
    `can_allocate_bed_count` INT,
    `base_id` BIGINT,
    `room_password_id` BIGINT,
    `type` INT,
    `occupied_bed_count` INT,
    `last_clean_time` DATETIME,
    `days_next_cleaning` INT,
    `remark` TEXT,
    `resident_type` INT,
    `biz_id` BIGINT,
    `is_deleted` INT DEFAULT 0,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_room_password` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `lock_id` INT,
    `keyboard_pwd_id` INT,
    `start_date` DATETIME,
    `keyboard_pwd` VARCHAR(255),
    `keyboard_pwd_type` INT,
    `end_date` DATETIME,
    `add_type` INT,
    `biz_id` BIGINT,
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_sciener_account` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `sciener_username` VARCHAR(255),
    `sciener_password` VARCHAR(255),
    `biz_id` BIGINT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `dorm_student` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `student_id` BIGINT,
    `resident_type` INT,
    `real_checkout_time` DATETIME,
    `dorm_deposit_record_id` BIGINT,
    `room_id` BIGINT,
    `room_password_id` BIGINT,
    `deposit_status` INT,
    `checkin_time` DATETIME,
    `checkout_time` DATETIME,
    `class_id` BIGINT,
    `bed_id` BIGINT,
    `gender` INT,
    `is_abandoned` INT,
    `living_type` INT,
    `origin_id` BIGINT,
    `historical_clean_flag` INT,
    `biz_id` BIGINT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `discount_pay_report` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `discount_order_no` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `student_id` BIGINT,
    `should_pay_amount` BIGINT,
    `is_transfer` INT,
    `pay_channel_name` VARCHAR(255),
    `origin_order_no` VARCHAR(255),
    `sales_id` BIGINT,
    `sales_branch_school_id` BIGINT,
    `sales_branch_school_name` VARCHAR(255),
    `entry_branch_school_id` BIGINT,
    `entry_branch_school_name` VARCHAR(255),
    `performance_school_id` BIGINT,
    `performance_school_name` VARCHAR(255),
    `remark` TEXT,
    `pay_time` DATETIME,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_no` VARCHAR(255),
    `origin_order_no` VARCHAR(255),
    `protocol_order_no` VARCHAR(255),
    `student_id` BIGINT,
    `mobile` VARCHAR(255),
    `order_type` INT,
    `protocol_code` VARCHAR(255),
    `period` INT,
    `company_tag` VARCHAR(255),
    `total_amount` BIGINT,
    `discount_amount` BIGINT,
    `paid_front_amount` BIGINT,
    `carried_amount` BIGINT,
    `paid_amount` BIGINT,
    `should_pay_amount` BIGINT,
    `stay_fee` BIGINT,
    `price_spread_amount` BIGINT,
    `is_refund_price_spread` INT,
    `pay_status` INT,
    `refund_status` INT,
    `is_effective` INT,
    `contract_sign_sms_flag` INT,
    `sales_id` BIGINT,
    `sales_node_id` BIGINT,
    `sales_node_name` VARCHAR(255),
    `entry_node_id` BIGINT,
    `entry_node_name` VARCHAR(255),
    `performance_node_id` BIGINT,
    `performance_node_name` VARCHAR(255),
    `sign_node_id` BIGINT,
    `agent_merchant` VARCHAR(255),
    `attachment_name` TEXT,
    `attachment_url` TEXT,
    `remark` TEXT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `is_deleted` INT DEFAULT 0,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_award` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `award_order_no` VARCHAR(255),
    `from_order_no` VARCHAR(255),
    `is_need_pay` INT,
    `sp_no` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_contract` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_no` VARCHAR(255),
    `contract_id` VARCHAR(255),
    `origin_contract_id` VARCHAR(255),
    `download_url` TEXT,
    `view_url` TEXT,
    `corp_sign_status` INT,
    `personal_sign_status` INT,
    `contract_type` INT,
    `is_archived` INT,
    `is_current` INT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `fdd_sign_url` TEXT,
    `sign_url_create_time` DATETIME,
    `abandon_reason` TEXT,
    `approve_no` VARCHAR(255),
    `approve_status` INT DEFAULT 0,
    `param_map` TEXT,
    `sign_time` VARCHAR(255),
    `status` INT DEFAULT 0,
    `resign_flag` INT,
    `used_type` INT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_contract_sms` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_no` VARCHAR(255),
    `num` VARCHAR(255),
    `type` INT,
    `used_type` INT,
    `mobile` VARCHAR(255),
    `content` TEXT,
    `template_id` VARCHAR(255),
    `sign_task_id` VARCHAR(255),
    `sms_task_detail_id` BIGINT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_course` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_id` BIGINT,
    `product_id` BIGINT,
    `course_id` BIGINT,
    `position_id` BIGINT,
    `biz_unit_code` VARCHAR(255),
    `course_end_date` DATETIME,
    `tuition_fee` BIGINT,
    `extra_fee` BIGINT,
    `carry_status` INT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_course_score` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_id` BIGINT,
    `product_id` BIGINT,
    `product_type_code` VARCHAR(255),
    `course_id` BIGINT,
    `protocol_rule_id` BIGINT,
    `exam_type_text` TEXT,
    `exam_score` DECIMAL(20,4),
    `exam_pass` TINYINT(1),
    `approve_no` VARCHAR(255),
    `approve_status` INT,
    `approve_time` DATETIME,
    `attachment1_name` TEXT,
    `attachment1_url` TEXT,
    `attachment2_name` TEXT,
    `attachment2_url` TEXT,
    `attachment3_name` TEXT,
    `attachment3_url` TEXT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_course_stage` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_id` BIGINT,
    `course_id` BIGINT,
    `subject_unit_stage_id` BIGINT,
    `class_status` TINYINT(1),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_discount` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `corp_id` VARCHAR(255),
    `order_id` BIGINT,
    `discount_id` BIGINT,
    `order_for_discount_id` BIGINT,
    `discount_amount` BIGINT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_extension` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `order_id` BIGINT,
    `study_phase_subject` VARCHAR(255),
    `invoice_status` INT,
    `confine_value` INT,
    `is_old_student` INT,
    `open_course_remind_count` INT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_for_discount` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `num` VARCHAR(255),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `discount_id` BIGINT,
    `biz_unit_code` VARCHAR(255),
    `student_id` BIGINT,
    `mobile` VARCHAR(255),
    `real_pay_amount` BIGINT,
    `pay_status` INT,
    `sales_id` BIGINT,
    `sales_node_id` BIGINT,
    `sales_node_name` VARCHAR(255),
    `entry_node_id` BIGINT,
    `entry_node_name` VARCHAR(255),
    `performance_node_id` BIGINT,
    `performance_node_name` VARCHAR(255),
    `is_used` INT,
    `is_refund` INT,
    `remark` TEXT,
    `is_visible` INT,
    `refund_no` VARCHAR(255),
    `carried_amount` BIGINT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_income_report` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_id` BIGINT,
    `order_no` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `student_id` BIGINT,
    `course_id` BIGINT,
    `order_course_id` BIGINT,
    `sales_id` BIGINT,
    `sales_branch_school_id` BIGINT,
    `sales_branch_school_name` VARCHAR(255),
    `entry_branch_school_id` BIGINT,
    `entry_branch_school_name` VARCHAR(255),
    `performance_school_id` BIGINT,
    `performance_school_name` VARCHAR(255),
    `carried_tuition_fee` BIGINT,
    `carried_extra_fee` BIGINT,
    `protocol_code` VARCHAR(255),
    `data_type` INT,
    `course_end_date` DATETIME,
    `rule_type` INT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `business_data_time` DATETIME,
    `remark` TEXT,
    `is_current` INT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_pay_report` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_no` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `tuition_fee` BIGINT,
    `extra_fee` BIGINT,
    `should_pay_amount` BIGINT,
    `protocol_code` VARCHAR(255),
    `student_id` BIGINT,
    `sales_id` BIGINT,
    `sales_branch_school_id` BIGINT,
    `sales_branch_school_name` VARCHAR(255),
    `entry_branch_school_id` BIGINT,
    `entry_branch_school_name` VARCHAR(255),
    `performance_school_id` BIGINT,
    `performance_school_name` VARCHAR(255),
    `is_transfer_entry` INT,
    `origin_order_no` VARCHAR(255),
    `pay_channel_name` VARCHAR(255),
    `paid_amount` BIGINT,
    `paid_tuition_fee` BIGINT,
    `paid_extra_fee` BIGINT,
    `pay_time` DATETIME,
    `remark` TEXT,
    `is_current` INT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_product_protocol_rule` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `order_id` BIGINT,
    `price_spread_id` BIGINT,
    `product_id` BIGINT,
    `protocol_rule_id` BIGINT,
    `data_type` TEXT,
    `data_value` TEXT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_protocol_rule` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `corp_id` VARCHAR(255),
    `order_id` BIGINT,
    `current_rule_id` BIGINT,
    `action` VARCHAR(255),
    `action_finished` TINYINT(1),
    `down_pay_protocol` TINYINT(1),
    `down_paid` TINYINT(1),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_qualifier` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `corp_id` VARCHAR(255),
    `order_id` BIGINT,
    `admission_number` VARCHAR(255),
    `interview_score` FLOAT,
    `attachment_name` TEXT,
    `attachment_url` TEXT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_refund_score` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `refund_no` VARCHAR(255),
    `score_id` BIGINT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_share` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_id` BIGINT,
    `share_user_id` BIGINT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `pay_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `business_type` INT,
    `business_data_id` BIGINT,
    `request_id` VARCHAR(255),
    `out_trade_num` VARCHAR(255),
    `trade_num` VARCHAR(255),
    `pay_channel_id` BIGINT,
    `pay_enter_code` VARCHAR(255),
    `amount` BIGINT,
    `status` INT,
    `cancel_id` BIGINT,
    `receipt_url` TEXT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `remark` TEXT,
    `wework_product_id` VARCHAR(255),
    `is_transfer_amount` INT,
    `is_deleted` INT DEFAULT 0,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `issuer` BIGINT,
    `issuance_status` INT DEFAULT 0,
    `issuance_num` BIGINT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `student` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `num` VARCHAR(255),
    `student_name` VARCHAR(255),
    `mobile` VARCHAR(255),
    `gender` INT,
    `id_no` VARCHAR(255),
    `address` TEXT,
    `emergency_contact` VARCHAR(255),
    `recruit_code` VARCHAR(255),
    `customer_id` VARCHAR(255),
    `customer_num` VARCHAR(255),
    `from_student_id` BIGINT,
    `app_id` VARCHAR(255),
    `open_id` VARCHAR(255),
    `official_open_id` VARCHAR(255),
    `union_id` VARCHAR(255),
    `fdd_open_id` VARCHAR(255),
    `usage_num` INT,
    `verify_status` INT,
    `is_sync_from_crm` INT,
    `is_sync_to_crm` INT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `wework_pay_record` (
    `id` INT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `request_id` VARCHAR(255),
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `cursor` VARCHAR(255),
    `next_cursor` VARCHAR(255),
    `transaction_id` VARCHAR(255),
    `trade_state` TINYINT,
    `pay_time` DATETIME,
    `out_trade_no` VARCHAR(255),
    `external_userid` VARCHAR(255),
    `total_fee` BIGINT,
    `payee_userid` VARCHAR(255),
    `payment_type` TINYINT,
    `mch_id` VARCHAR(255),
    `remark` TEXT,
    `commodity_list` TEXT,
    `total_refund_fee` BIGINT,
    `refund_list` TEXT,
    `payer_info` TEXT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `xbb_mobile` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `mobile` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `product` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `product_code` VARCHAR(255),
    `name` VARCHAR(255),
    `exam_period` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `exam_type_code` VARCHAR(255),
    `product_type_code` VARCHAR(255),
    `protocol_code` VARCHAR(255),
    `class_hour` FLOAT,
    `days` FLOAT,
    `nights` FLOAT,
    `tuition_fee` BIGINT,
    `extra_fee` BIGINT,
    `is_stay` INT,
    `stay_fee` BIGINT,
    `price` BIGINT,
    `front_money` BIGINT,
    `subject_unit_id` BIGINT,
    `status` INT,
    `discount_policy` VARCHAR(255),
    `protocol_rule_remark` TEXT,
    `remark` TEXT,
    `approve_no` VARCHAR(255),
    `approve_status` INT,
    `approve_time` DATETIME,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `is_deleted` INT DEFAULT 0,
    `province_office_node_id` BIGINT,
    `area_list` TEXT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `product_position` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `product_id` BIGINT,
    `position_id` BIGINT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `product_protocol_rule` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `product_id` BIGINT,
    `protocol_rule_id` BIGINT,
    `data_type` TEXT,
    `data_value` TEXT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `product_spec` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_unit_code` VARCHAR(255),
    `exam_type_code` VARCHAR(255),
    `product_type_code` VARCHAR(255),
    `class_hour` FLOAT,
    `days` FLOAT,
    `nights` FLOAT,
    `is_stay` INT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `product_subject_unit` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `product_id` BIGINT,
    `subject_unit_id` BIGINT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `subject_unit` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `num` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `exam_type_code` VARCHAR(255),
    `product_type_code` VARCHAR(255),
    `tuition_fee` BIGINT,
    `extra_fee` BIGINT,
    `is_stay` INT,
    `stay_fee` BIGINT,
    `remark` TEXT,
    `exam_period` VARCHAR(255),
    `subject_unit_name` VARCHAR(255),
    `class_hour` FLOAT,
    `days` FLOAT,
    `nights` FLOAT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `subject_unit_stage` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `subject_unit_id` BIGINT,
    `tuition_fee` BIGINT,
    `extra_fee` BIGINT,
    `stage_name` VARCHAR(255),
    `class_hour` FLOAT,
    `days` FLOAT,
    `nights` FLOAT,
    `is_feedback` INT,
    `sort` INT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `subject_unit_subject` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `subject_unit_id` BIGINT,
    `subject_unit_stage_id` BIGINT,
    `subject_id` BIGINT,
    `remark` TEXT,
    `class_hour` FLOAT,
    `days` FLOAT,
    `nights` FLOAT,
    `sort` INT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_for_discount_refund` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `refund_no` VARCHAR(255),
    `order_for_discount_id` BIGINT,
    `order_for_discount_no` VARCHAR(255),
    `discount_id` BIGINT,
    `student_id` BIGINT,
    `biz_unit_code` VARCHAR(255),
    `refund_way` INT,
    `refund_amount` BIGINT,
    `refund_reason` TEXT,
    `account_type` INT,
    `account_name` VARCHAR(255),
    `bank_name` VARCHAR(255),
    `bank_no` VARCHAR(255),
    `is_need_mod_account` INT,
    `approve_no` VARCHAR(255),
    `approve_status` INT,
    `approve_pass_time` DATETIME,
    `payment_status` INT,
    `fail_reason` TEXT,
    `refuse_reason` TEXT,
    `remark` TEXT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `is_deleted` INT DEFAULT 0,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_for_discount_refund_report` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `discount_order_no` VARCHAR(255),
    `discount_refund_no` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `student_id` BIGINT,
    `refund_way` INT,
    `refund_amount` BIGINT,
    `refund_channel_name` VARCHAR(255),
    `is_transfer_refund` INT,
    `new_order_no` VARCHAR(255),
    `sales_id` BIGINT,
    `sales_branch_school_id` BIGINT,
    `sales_branch_school_name` VARCHAR(255),
    `refund_branch_school_id` BIGINT,
    `refund_branch_school_name` VARCHAR(255),
    `entry_branch_school_id` BIGINT,
    `entry_branch_school_name` VARCHAR(255),
    `performance_school_id` BIGINT,
    `performance_school_name` VARCHAR(255),
    `remark` TEXT,
    `refund_time` DATETIME,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_refund` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `refund_no` VARCHAR(255),
    `order_id` BIGINT,
    `order_no` VARCHAR(255),
    `history_order_id` BIGINT,
    `new_order_no` VARCHAR(255),
    `order_for_discount_id` BIGINT,
    `biz_unit_code` VARCHAR(255),
    `refund_type` INT,
    `refund_way` INT,
    `refund_transfer` INT,
    `refund_amount` BIGINT,
    `deduct_amount` BIGINT,
    `refund_reason` TEXT,
    `account_type` INT,
    `account_name` VARCHAR(255),
    `bank_name` VARCHAR(255),
    `bank_no` VARCHAR(255),
    `is_need_mod_account` INT,
    `attachment_urls` TEXT,
    `approve_no` VARCHAR(255),
    `approve_status` INT,
    `approve_time` DATETIME,
    `payment_status` INT,
    `fail_reason` TEXT,
    `remark` TEXT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `is_deleted` INT DEFAULT 0,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_refund_price_spread` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `refund_no` VARCHAR(255),
    `order_id` BIGINT,
    `order_no` VARCHAR(255),
    `protocol_code` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `old_total_amount` BIGINT,
    `old_paid_amount` BIGINT,
    `refund_amount` BIGINT,
    `refund_way` INT,
    `refund_reason_id` INT,
    `refund_reason` TEXT,
    `account_type` INT,
    `account_name` VARCHAR(255),
    `account_no` VARCHAR(255),
    `bank_name` VARCHAR(255),
    `is_need_mod_account` INT,
    `attachment_urls` TEXT,
    `approve_no` VARCHAR(255),
    `approve_status` INT,
    `approve_time` DATETIME,
    `payment_status` INT,
    `fail_reason` TEXT,
    `remark` TEXT,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `order_refund_report` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `order_no` VARCHAR(255),
    `order_refund_no` VARCHAR(255),
    `biz_unit_code` VARCHAR(255),
    `student_id` BIGINT,
    `tuition_fee` BIGINT,
    `extra_fee` BIGINT,
    `paid_tuition_fee` BIGINT,
    `paid_extra_fee` BIGINT,
    `is_transfer_refund` INT,
    `refund_way` INT,
    `refund_amount` BIGINT,
    `refund_channel_name` VARCHAR(255),
    `new_order_no` VARCHAR(255),
    `carried_tuition_fee` BIGINT,
    `carried_extra_fee` BIGINT,
    `red_dashed_tuition_fee` BIGINT,
    `red_dashed_extra_fee` BIGINT,
    `red_dashed_advance_tuition_fee` BIGINT,
    `red_dashed_advance_extra_fee` BIGINT,
    `promotion_fee` BIGINT,
    `refund_tuition_fee` BIGINT,
    `refund_extra_fee` BIGINT,
    `real_refund_amount` BIGINT,
    `protocol_code` VARCHAR(255),
    `sales_id` BIGINT,
    `sales_branch_school_id` BIGINT,
    `sales_branch_school_name` VARCHAR(255),
    `refund_branch_school_id` BIGINT,
    `refund_branch_school_name` VARCHAR(255),
    `entry_branch_school_id` BIGINT,
    `entry_branch_school_name` VARCHAR(255),
    `performance_school_id` BIGINT,
    `performance_school_name` VARCHAR(255),
    `refund_type` INT,
    `remark` TEXT,
    `refund_time` DATETIME,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `refund_payment_detail` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `business_data_type` INT,
    `business_data_id` BIGINT,
    `request_id` VARCHAR(255),
    `biz_refund_num` VARCHAR(255),
    `refund_num` VARCHAR(255),
    `order_num` VARCHAR(255),
    `out_order_num` VARCHAR(255),
    `channel_type_name` VARCHAR(255),
    `refund_amount` BIGINT,
    `refund_success_time` DATETIME,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `refund_payment_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `business_type` INT,
    `business_data_id` BIGINT,
    `request_id` VARCHAR(255),
    `biz_refund_no` VARCHAR(255),
    `payment_amount` BIGINT,
    `operator_id` BIGINT,
    `operate_time` DATETIME,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `refund_to_history_order` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `order_refund_id` BIGINT,
    `refund_order_id` BIGINT,
    `to_order_id` BIGINT,
    `to_order_no` VARCHAR(255),
    `pay_record_id` BIGINT,
    `carried_amount` BIGINT,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_charge_man_feedback` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `approve_status` INT,
    `class_id` BIGINT,
    `approve_no` VARCHAR(255),
    `approve_desc` TEXT,
    `class_info_id` BIGINT,
    `images` TEXT,
    `duty` VARCHAR(255),
    `real_count` INT,
    `feedback_count` INT,
    `advice` VARCHAR(255),
    `jw_avg_score` FLOAT,
    `dx_avg_score` FLOAT,
    `remark` TEXT,
    `class_code` VARCHAR(255),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_course` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `class_id` BIGINT,
    `course_id` BIGINT,
    `biz_unit_code` VARCHAR(255),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_course_order` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `student_id` BIGINT,
    `class_id` BIGINT,
    `on_class_status` INT,
    `course_id` BIGINT,
    `order_id` BIGINT,
    `join_class_time` DATETIME,
    `quit_class_time` DATETIME,
    `stay_day` FLOAT,
    `pay_status` INT,
    `biz_unit_code` VARCHAR(255),
    `num` VARCHAR(255),
    `order_course_id` BIGINT,
    `refund_status` INT,
    `is_occupy_stock` INT,
    `in_class_time` DATETIME,
    `out_class_time` DATETIME,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_feedback` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `class_id` BIGINT,
    `images` TEXT,
    `quit_reason` TEXT,
    `advice` VARCHAR(255),
    `remark` TEXT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_feedback_draft` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `draft_json` TEXT,
    `class_id` BIGINT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_info` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `charge_man_id` BIGINT,
    `class_code` VARCHAR(255),
    `class_name` VARCHAR(255),
    `start_date` DATETIME,
    `end_date` DATETIME,
    `exam_type_code` VARCHAR(255),
    `product_type_code` VARCHAR(255),
    `open_branch_school_id` BIGINT,
    `feedback_status` INT,
    `status` INT,
    `classroom_id` BIGINT,
    `supervisor_id` BIGINT,
    `origin_class_code` VARCHAR(255),
    `charge_man_feedback_status` INT DEFAULT 1,
    `full_count` INT,
    `least_count` INT,
    `open_time` DATETIME,
    `is_auto_offline` INT,
    `remark` TEXT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_share` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `class_id` BIGINT,
    `share_user_id` BIGINT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_stage` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `approve_status` INT,
    `approve_no` VARCHAR(255),
    `class_feedback_id` BIGINT,
    `subject_unit_stage_id` BIGINT,
    `is_feedback` INT,
    `class_id` BIGINT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_stage_subject` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `approve_status` INT,
    `approve_no` VARCHAR(255),
    `class_id` BIGINT,
    `subject_unit_stage_id` BIGINT,
    `subject_unit_subject_id` BIGINT,
    `teacher_id` BIGINT,
    `teacher_type` INT,
    `start_date` DATETIME,
    `end_date` DATETIME,
    `teaching_hours` FLOAT,
    `avg_score` VARCHAR(255),
    `classroom_id` VARCHAR(255),
    `count_before` INT,
    `quit_count` INT,
    `real_count` INT,
    `research_count` INT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `class_teacher` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `class_id` BIGINT,
    `teacher_id` BIGINT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `classroom` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `status` INT,
    `num` VARCHAR(255),
    `branch_school_id` BIGINT,
    `name` VARCHAR(255),
    `address` TEXT,
    `max_seat_count` INT,
    `provider` VARCHAR(255),
    `total_price` BIGINT,
    `day_price` BIGINT,
    `night_price` BIGINT,
    `contact_name` VARCHAR(255),
    `contact_mobile` VARCHAR(255),
    `remark` TEXT,
    `longitude` DECIMAL(20,4),
    `latitude` DECIMAL(20,4),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `teacher` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `num` VARCHAR(255),
    `name` VARCHAR(255),
    `mail_prefix` VARCHAR(255),
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `is_deleted` INT DEFAULT 0,
    `create_by` BIGINT,
    `create_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    `update_by` BIGINT,
    `update_time` DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `contract_template` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `template_name` VARCHAR(255),
    PRIMARY KEY (`id`)
);


-- SequenceMapper (no entity): running numbers per corp, kind and prefix
CREATE TABLE IF NOT EXISTS `sequence` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `biz_id` BIGINT,
    `corp_id` VARCHAR(255),
    `define_name` VARCHAR(64),
    `sequence_key` VARCHAR(191),
    `current_value` INT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    UNIQUE KEY `uk_sequence` (`corp_id`, `define_name`, `sequence_key`)
);
