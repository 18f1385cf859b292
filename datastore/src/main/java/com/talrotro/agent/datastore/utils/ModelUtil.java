/*
 * Turns a loosely typed sort value, either a single map or a list, into typed sort objects by
 * passing each through Gson's JSON tree.
 */
package com.talrotro.agent.datastore.utils;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ModelUtil {

    public static <T> List<T>  getSort(Class<T> clazz, Gson mapper, Object sort) {
        if (sort == null) {
            return Collections.emptyList();
        }
        if (sort instanceof Map) {
            return Collections.singletonList(
                mapper.fromJson(mapper.toJsonTree(sort), clazz)
            );
        }
        if (sort instanceof List) {
            var orders = (List<Object>) sort;
            return orders.stream().map(
                order -> mapper.fromJson(mapper.toJsonTree(order), clazz)
            ).collect(Collectors.toList());
        }
        // Any other shape, such as a plain string, is rejected rather than ignored.
        throw new IllegalStateException("Unknown sort structure");
    }

}
