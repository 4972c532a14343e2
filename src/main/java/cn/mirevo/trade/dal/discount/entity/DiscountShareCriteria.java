package cn.mirevo.trade.dal.discount.entity;

/**
 * An empty class with no fields or methods, so it carries no query conditions.
 */
public class DiscountShareCriteria {
}
