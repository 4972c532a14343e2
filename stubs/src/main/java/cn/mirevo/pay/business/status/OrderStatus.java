// Stand-in for the payment service client (cn.mirevo.pay.business): status of a pay order.
package cn.mirevo.pay.business.status;

public enum OrderStatus {
    UNPAID,
    PAID,
    CLOSED,
}
