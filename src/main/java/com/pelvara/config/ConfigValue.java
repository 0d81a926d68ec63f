package com.pelvara.config;

/**
 * 一个具体配置项的句柄。跨平台接口。
 */
public interface ConfigValue<T> {

    /** 读取当前值 */
    T get();

    /** 写入新值 */
    void set(T value);

    /** 默认值 */
    T getDefault();
}
