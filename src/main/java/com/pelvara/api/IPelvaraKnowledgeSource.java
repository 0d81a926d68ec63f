package com.pelvara.api;

import com.pelvara.knowledge.ItemKnowledge;

import java.util.List;

/**
 * 第三方模组可实现此接口，向 Pelvara 提供自定义知识源。
 */
public interface IPelvaraKnowledgeSource {
    /**
     * 返回该模组要注入 Pelvara 的知识条目集合。返回空列表表示无额外知识。
     */
    List<ItemKnowledge> provideKnowledge();
}
