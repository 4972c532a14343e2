/*
 * Declares MyBatis data access for Classroom rows on top of the tk.mybatis generic Mapper:
 * criteria deletes, paired full and simple list and count queries, lookups by name with address or
 * by number, and id-to-name, id-to-number and number-to-id maps within a corpId.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.teaching.dto.ClassroomQueryParam;
import cn.mirevo.trade.dal.teaching.entity.Classroom;
import cn.mirevo.trade.dal.teaching.entity.ClassroomCriteria;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassroomMapper extends Mapper<Classroom> {


    /**
     * The criteria object is the single unnamed argument, so the statement reads its properties
     * directly.
     */
    int deleteByFilter(ClassroomCriteria criteria);


    List<Classroom> queryListByCondition(ClassroomQueryParam queryParam);


    Integer queryCountByCondition(ClassroomQueryParam queryParam);

    List<Classroom> querySimpleListByCondition(ClassroomQueryParam queryParam);

    Integer querySimpleCountByCondition(ClassroomQueryParam queryParam);

    Classroom queryByNameAndAddress(@Param("corpId") String corpId, @Param("name") String name, @Param("address") String address);

    Classroom queryByCorpAndNum(@Param("corpId") String corpId, @Param("num") String num);

    @MapF2F
    Map<Long, String> queryIdNameMap(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    @MapF2F
    Map<Long,String> queryIdNumMap(@Param("corpId")String corpId,@Param("ids")Collection<Long> ids);

    /**
     * Keyed the other way from queryIdNumMap, turning classroom numbers back into ids.
     */
    @MapF2F
    Map<String,Long> queryNumIdMap(@Param("corpId")String corpId,@Param("nums")Collection<String> nums);
}
