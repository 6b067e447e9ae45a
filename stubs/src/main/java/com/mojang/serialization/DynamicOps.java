// Stand-in for DataFixerUpper's DynamicOps (com.mojang.serialization): how a format stores values (strings only here).
package com.mojang.serialization;

public interface DynamicOps<T> {
    default T createString(String value) { throw new UnsupportedOperationException("createString"); }
    default DataResult<String> getStringValue(T input) { return DataResult.error(() -> "Not a string: " + input); }
}
