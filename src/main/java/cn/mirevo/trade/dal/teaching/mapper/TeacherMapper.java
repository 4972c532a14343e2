/*
 * Declares MyBatis data access for Teacher rows: criteria deletes, lookup and deletion by corpId
 * with a teacher number, paired list and count queries, and an id-to-name map.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.teaching.dto.TeacherListQueryParam;
import cn.mirevo.trade.dal.teaching.entity.Teacher;
import cn.mirevo.trade.dal.teaching.entity.TeacherCriteria;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface TeacherMapper extends Mapper<Teacher> {


    int deleteByFilter(TeacherCriteria criteria);


    Teacher queryByCorpAndNum(@Param("corpId") String corpId, @Param("num") String num);

    void del(@Param("corpId") String corpId, @Param("num") String num);

    List<Teacher> queryListByCondition(TeacherListQueryParam queryParam);

    Integer queryCountByCondition(TeacherListQueryParam queryParam);

    /**
     * The ids arrive as a Set, so each one is passed once; the map is keyed by teacher id.
     */
    @MapF2F
    Map<Long,String> getNameByIds(@Param("corpId")String corpId,@Param("teacherIds")Set<Long> teacherIds);

}
