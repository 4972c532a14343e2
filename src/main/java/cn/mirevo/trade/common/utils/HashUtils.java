/*
 * Computes an order-independent 128-bit Murmur3 hash of a string collection, returned as hex; an
 * empty or null collection gives an empty string.
 */
package cn.mirevo.trade.common.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class HashUtils {

    public static String hash(Collection<String> collection) {
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        // A blank or null item throws IllegalArgumentException before any hashing.
        collection.stream().forEach(item -> Preconditions.checkArgument(StringUtils.isNotBlank(item), "item can not be null or empty"));
        // Sorting first makes ["b","a"] and ["a","b"] hash the same; duplicates are kept, so they
        // change the result.
        collection = collection.stream().sorted().collect(Collectors.toList());
        HashFunction hashFunction = Hashing.murmur3_128();
        Hasher hasher = hashFunction.newHasher();
        for (String item : collection) {
            hasher.putString(item, Charsets.UTF_8);
        }
        return hasher.hash().toString();
    }

}
