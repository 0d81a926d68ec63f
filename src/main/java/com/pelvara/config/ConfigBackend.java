package com.pelvara.config;

/**
 * 配置后端 SPI，由平台提供实现。
 * PelvaraConfig 只通过这个接口读写配置。
 */
public interface ConfigBackend {

    /**
     * 注册一个配置项。返回可读写的句柄。
     *
     * @param category 配置类目（"api" / "chat" / "interaction" / "knowledge" / "appearance" / "notice" / "debug"）
     * @param name     配置项名（驼峰）
     * @param def      默认值
     * @param type     值类型（String / Integer / Double / Boolean）
     */
    <T> ConfigValue<T> define(String category, String name, T def, Class<T> type);

    /** 强制落盘 */
    void save();
}
