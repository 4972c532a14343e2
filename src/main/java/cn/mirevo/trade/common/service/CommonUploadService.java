package cn.mirevo.trade.common.service;

import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;

/**
 * File Upload Service Interface
 */
public interface CommonUploadService {

    /**
     * STS 获取oss权限
     */
    AssumeRoleResponse.Credentials getSTSFromOss() throws ClientException;

}
