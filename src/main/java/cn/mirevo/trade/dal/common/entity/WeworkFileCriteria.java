package cn.mirevo.trade.dal.common.entity;

/**
 * deleteByFilter 的过滤条件
 */
public class WeworkFileCriteria {
}
