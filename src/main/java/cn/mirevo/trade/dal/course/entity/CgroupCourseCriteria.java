package cn.mirevo.trade.dal.course.entity;

/**
 * deleteByFilter 的过滤条件
 */
public class CgroupCourseCriteria {
}
