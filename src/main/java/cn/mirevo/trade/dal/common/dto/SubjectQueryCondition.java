/*
 * Empty class with no fields or methods to hold query conditions.
 */
package cn.mirevo.trade.dal.common.dto;

public class SubjectQueryCondition {
}
