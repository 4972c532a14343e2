// Stand-in for the customer center client (cn.mirevo.customer.center): customer numbers by mobile.
package cn.mirevo.customer.center.service;

public interface CcCustomerNumService {

    boolean mobileIsExist(Long bizId, String mobile);

    String getCustomerNumByMobile(Long bizId, String mobile);
}
