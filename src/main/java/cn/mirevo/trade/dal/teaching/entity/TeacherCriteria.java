package cn.mirevo.trade.dal.teaching.entity;

/**
 * deleteByFilter 的过滤条件
 */
public class TeacherCriteria {
}
