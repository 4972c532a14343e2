/*
 * Changes how MyBatis handles results for statements whose mapper method carries @MapF2F. Each
 * call looks up the statement's mapper method through a cache keyed by statement id. Statements
 * without the annotation run as usual. For annotated ones, the code reads the first JDBC result
 * set straight into a HashMap using the handlers for the declared key and value types, and two
 * annotation flags decide when repeated keys raise DuplicateKeyException.
 */
package cn.mirevo.trade.dal.interceptor;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.util.ReflectUtil;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

/**
 * 处理 @MapF2F 标注的 mapper 方法的查询结果：第 1 列为 key、第 2 列为 value，转成 Map&lt;K, V&gt;。
 * 结果为只含一个 HashMap 的 List（没有数据时为空 Map），供 selectOne 返回。
 */
@Component
@Intercepts(@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = Statement.class))
public class MapF2FResultInterceptor implements Interceptor {

    /** MappedStatement id -> 带 @MapF2F 的 mapper 方法 */
    private final Map<String, Optional<Method>> methodCache = new ConcurrentHashMap<>();

    /**
     * The return type is checked on every call, not at startup, so a raw Map or a non-Map return
     * type fails with IllegalStateException only when the statement runs.
     */
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement ms = (MappedStatement) ReflectUtil.getRealTarget(invocation).getValue("mappedStatement");
        // An empty Optional is cached as well, so the reflective search runs once per statement
        // id, and later calls for unannotated statements cost only a map lookup.
        Method method = methodCache.computeIfAbsent(ms.getId(), this::findMapF2FMethod).orElse(null);
        if (method == null) {
            return invocation.proceed();
        }
        MapF2F mapF2F = method.getAnnotation(MapF2F.class);
        Type returnType = method.getGenericReturnType();
        if (!(returnType instanceof ParameterizedType)
                || !Map.class.isAssignableFrom((Class<?>) ((ParameterizedType) returnType).getRawType())) {
            throw new IllegalStateException("@MapF2F 方法的返回类型必须是 Map<K, V>: " + ms.getId());
        }
        Type[] kv = ((ParameterizedType) returnType).getActualTypeArguments();
        TypeHandlerRegistry registry = ms.getConfiguration().getTypeHandlerRegistry();
        // Handlers come from the registry for plain Class type arguments. A wildcard, a generic
        // such as List<String>, or an unregistered class falls back to the unknown type handler.
        TypeHandler<?> keyHandler = typeHandler(registry, kv[0]);
        TypeHandler<?> valueHandler = typeHandler(registry, kv[1]);

        Map<Object, Object> result = new HashMap<>();
        Statement statement = (Statement) invocation.getArgs()[0];
        // The result set is closed even when a duplicate check throws. A null from firstResultSet
        // is accepted here and yields an empty map.
        try (ResultSet rs = firstResultSet(statement)) {
            while (rs != null && rs.next()) {
                Object key = keyHandler.getResult(rs, 1);
                Object value = valueHandler.getResult(rs, 2);
                // Example: rows (1,a),(1,a) pass when key repeat is allowed. Rows (1,a),(1,b) also
                // need the different-value flag, and then the map keeps b because the later put
                // wins.
                if (result.containsKey(key)) {
                    if (!mapF2F.isAllowKeyRepeat()) {
                        throw new DuplicateKeyException(ms.getId() + " 查询结果 key 重复: " + key);
                    }
                    if (!Objects.equals(result.get(key), value) && !mapF2F.isAllowValueDifferentWithSameKey()) {
                        throw new DuplicateKeyException(ms.getId() + " 查询结果同一 key 的 value 不同: " + key);
                    }
                }
                result.put(key, value);
            }
        }
        List<Object> list = new ArrayList<>(1);
        list.add(result);
        return list;
    }

    /**
     * Splits the id at its last dot, so a.b.FooMapper.listNames gives class a.b.FooMapper and
     * method listNames. If the class cannot be loaded, the statement is treated as unannotated.
     */
    private Optional<Method> findMapF2FMethod(String statementId) {
        String className = StringUtils.substringBeforeLast(statementId, ".");
        String methodName = StringUtils.substringAfterLast(statementId, ".");
        Class<?> mapperClass;
        try {
            mapperClass = Resources.classForName(className);
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
        // getMethods includes inherited public methods. Among overloads with the same name, the
        // first annotated one in the array is used, and Java does not specify that array order.
        for (Method method : mapperClass.getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(MapF2F.class)) {
                return Optional.of(method);
            }
        }
        return Optional.empty();
    }

    private TypeHandler<?> typeHandler(TypeHandlerRegistry registry, Type type) {
        TypeHandler<?> handler = type instanceof Class ? registry.getTypeHandler((Class<?>) type) : null;
        return handler != null ? handler : registry.getUnknownTypeHandler();
    }

    /**
     * Skips update counts until a result set appears. It returns null once getMoreResults is false
     * and getUpdateCount is -1, the JDBC signal that no results remain.
     */
    private ResultSet firstResultSet(Statement statement) throws SQLException {
        ResultSet rs = statement.getResultSet();
        while (rs == null) {
            if (statement.getMoreResults()) {
                rs = statement.getResultSet();
            } else if (statement.getUpdateCount() == -1) {
                break;
            }
        }
        return rs;
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets that match the @Intercepts signature, so only
        // ResultSetHandler instances are wrapped.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }
}
