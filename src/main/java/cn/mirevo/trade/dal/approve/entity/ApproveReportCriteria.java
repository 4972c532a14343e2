/*
 * Empty class with no fields or methods to hold query conditions.
 */
package cn.mirevo.trade.dal.approve.entity;

public class ApproveReportCriteria {
}
