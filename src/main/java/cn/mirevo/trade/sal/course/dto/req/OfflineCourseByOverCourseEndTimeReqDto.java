/*
 * Request data for taking courses offline once their end time has passed, holding a caller token
 * and a set of corp ids; validateParams rejects the request unless the token matches the
 * configured permission token.
 */
package cn.mirevo.trade.sal.course.dto.req;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

@Data
public class OfflineCourseByOverCourseEndTimeReqDto {

    private String token;
    private Set<String> corpIds;

    @Value("${permission.token}")
    private String permissionToken;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(token), "token不能为空");
        // The blank check above must run first, so token is never null when equals is called here.
        Preconditions.checkArgument(token.equals(permissionToken), "token不正确");
    }

}
