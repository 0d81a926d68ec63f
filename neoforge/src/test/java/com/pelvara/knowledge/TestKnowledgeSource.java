/*
 * Returns a new list holding one fixed entry, keyed by an id outside the pelvara namespace, whose
 * last list is empty.
 */
package com.pelvara.knowledge;

import com.pelvara.api.IPelvaraKnowledgeSource;

import java.util.List;

/** Another mod's knowledge source, registered in META-INF/services. */
public class TestKnowledgeSource implements IPelvaraKnowledgeSource {
    @Override
    public List<ItemKnowledge> provideKnowledge() {
        return List.of(new ItemKnowledge("othermod:manual", "Manual", "othermod", "Other Mod", List.of()));
    }
}
