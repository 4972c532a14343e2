package cn.mirevo.trade.common.dto;

import lombok.Data;

/**
 * 当前模块权限信息
 */
@Data
public class ModulePermissionDto {
}
