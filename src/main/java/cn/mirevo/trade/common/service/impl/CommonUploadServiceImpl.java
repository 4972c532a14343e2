/*
 * Hands out temporary OSS credentials. It asks AliyunOssUtils for an STS AssumeRole response and
 * returns only the credentials part of it.
 */
package cn.mirevo.trade.common.service.impl;

import cn.mirevo.trade.common.service.CommonUploadService;
import cn.mirevo.trade.common.utils.AliyunOssUtils;

import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * File Upload Service Implementation Class
 */
@Service
public class CommonUploadServiceImpl implements CommonUploadService {

    private static final Logger log = LoggerFactory.getLogger(CommonUploadServiceImpl.class);


    /**
     * STS 获取oss权限
     */
    @Override
    public AssumeRoleResponse.Credentials getSTSFromOss() throws ClientException {

        AssumeRoleResponse assumeRoleResponse = AliyunOssUtils.getSTS();

        // Nothing is caught here, so any exception from the STS call reaches the caller.
        return assumeRoleResponse.getCredentials();
    }
}
