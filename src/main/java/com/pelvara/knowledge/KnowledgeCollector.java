/*
 * Builds a KnowledgeIndex of every registered item outside the excluded mods, attaching readable
 * recipe lines taken from the server-side recipe manager, then appending entries from
 * ServiceLoader knowledge sources. loadAsync runs collect on a background thread and stores the
 * result in cached. invalidate clears both the cache and the pending build and bumps generation,
 * so a build that is already running cannot store a stale index. current only reads the cache and
 * never starts a build. The result can also be written out as JSON.
 */
package com.pelvara.knowledge;

import com.pelvara.Pelvara;
import com.pelvara.api.IPelvaraKnowledgeSource;
import com.pelvara.api.PelvaraEvents;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;

/**
 * 物品知识库采集器。
 * 遍历所有物品注册项，通过 Mojang 映射直接读取配方信息，构建知识索引，
 * 用于注入 AI 上下文。
 */
public final class KnowledgeCollector {

    private KnowledgeCollector() {
    }

    /** 已构建的索引缓存（线程安全）。 */
    private static volatile KnowledgeIndex cached;
    /** 后台构建中的 Future，避免重复触发。 */
    private static volatile CompletableFuture<KnowledgeIndex> loading;
    /** 失效次数：后台构建完成时若已失效（换世界/重建），其结果不写入缓存。 */
    private static int generation;

    /** 异步加载（不阻塞调用线程）。已有缓存则立即返回。 */
    public static synchronized CompletableFuture<KnowledgeIndex> loadAsync(Level level) {
        // Fast path: once a build has stored its index, every call gets an already completed
        // future.
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        // Only one build starts per generation; concurrent callers share the same loading future.
        if (loading == null) {
            // The generation is captured now so the task can tell on completion whether invalidate
            // ran in the meantime; for example, if 3 was captured but generation is now 4, the
            // index still goes to waiting callers but is not cached.
            int gen = generation;
            loading = CompletableFuture.supplyAsync(() -> {
                // collect is itself synchronized on the class, so while it runs on the common
                // fork-join pool, calls to loadAsync and invalidate wait for it.
                KnowledgeIndex idx = collect(level);
                // generation and cached are only read and written under the class lock, so the
                // check and the store see invalidate's changes.
                synchronized (KnowledgeCollector.class) {
                    if (gen == generation) {
                        cached = idx;
                    }
                }
                return idx;
            });
        }
        // loading stays set after a build completes; from then on the cached check above answers
        // first.
        return loading;
    }

    /** 使缓存失效（更换世界/资源重载时调用）。 */
    public static synchronized void invalidate() {
        // Nulling loading lets the next loadAsync start a fresh build instead of returning the old
        // future.
        cached = null;
        loading = null;
        generation++;
    }

    /** 获取已缓存的索引，可能为null(尚未构建)。 */
    public static KnowledgeIndex current() {
        return cached;
    }

    /** 同步构建知识索引。 */
    public static synchronized KnowledgeIndex collect(Level level) {
        long t0 = System.currentTimeMillis();
        Set<String> excluded = parseExcludedMods();

        // ===== 1) 获取配方管理器并索引“产出物品 -> 配方描述列表” =====
        RecipeManager recipeManager = resolveRecipeManager(level);
        Map<String, List<String>> recipeByItem = new HashMap<>();

        // Without a recipe manager the index still lists every item, only with empty recipe lists.
        if (recipeManager != null) {
            for (RecipeHolder<?> holder : recipeManager.getRecipes()) {
                try {
                    Recipe<?> recipe = holder.value();
                    ItemStack result = recipeResult(recipe, level);
                    if (result.isEmpty()) {
                        continue;
                    }
                    // Recipes are keyed by their output's registry id; recipes whose output cannot
                    // be resolved, or belongs to an excluded mod, are dropped.
                    Identifier resultId = BuiltInRegistries.ITEM.getKey(result.getItem());
                    if (resultId == null || excluded.contains(resultId.getNamespace())) {
                        continue;
                    }
                    String line = formatRecipe(holder, level);
                    // Several recipes for one output accumulate in iteration order; for example,
                    // two ways to make a stick give a list of two lines.
                    recipeByItem.computeIfAbsent(resultId.toString(), k -> new ArrayList<>()).add(line);
                } catch (Exception ignored) {
                    // 跳过个别异常配方，不影响主流程
                }
            }
        }

        // ===== 2) 遍历所有物品注册项，组装知识条目 =====
        List<ItemKnowledge> list = new ArrayList<>();
        // Entries come from the item registry, not from recipes, so items without any recipe still
        // get an entry.
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (excluded.contains(id.getNamespace())) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.getValue(id);
            String displayName;
            try {
                // Falls back to the id string if building the default stack or its name throws.
                displayName = item.getDefaultInstance().getHoverName().getString();
            } catch (Exception ex) {
                displayName = id.toString();
            }
            // Items without recipes get an immutable empty list.
            List<String> recipes = recipeByItem.getOrDefault(id.toString(), List.of());
            list.add(new ItemKnowledge(id.toString(), displayName, id.getNamespace(),
                    Platform.get().modDisplayName(id.getNamespace()), recipes));
        }

        // 其他模组通过 ServiceLoader 注册的知识源（本方法在后台线程执行，故显式指定类加载器）
        for (IPelvaraKnowledgeSource source : ServiceLoader.load(IPelvaraKnowledgeSource.class,
                IPelvaraKnowledgeSource.class.getClassLoader())) {
            list.addAll(source.provideKnowledge());
        }
        // Posted after the ServiceLoader sources have been added, so listeners receive the
        // complete list before it is exported and indexed.
        PelvaraEvents.post(new PelvaraEvents.KnowledgeScan(list));

        // 可选导出 JSON
        if (PelvaraConfig.KNOWLEDGE_EXPORT_JSON.get()) {
            exportJson(list);
        }

        // For example, two items with 3 and 0 recipe lines give withRecipe 1 and recipeTotal 3.
        long recipeTotal = list.stream().mapToLong(i -> i.recipes().size()).sum();
        long withRecipe = list.stream().filter(i -> !i.recipes().isEmpty()).count();
        Pelvara.LOGGER.info("Pelvara knowledge collected: {} items ({} 个物品带配方, 共 {} 条配方) in {} ms",
                list.size(), withRecipe, recipeTotal, System.currentTimeMillis() - t0);

        // KnowledgeIndex copies the list into its own list and id map.
        return new KnowledgeIndex(list);
    }

    /** 获取配方管理器：服务端/集成服走服务端数据，纯客户端返回 null。 */
    private static RecipeManager resolveRecipeManager(Level level) {
        // A ServerLevel exposes its recipe manager directly.
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.recipeAccess();
        }
        Minecraft mc = Minecraft.getInstance();
        // For a client level in single player, the integrated server's manager is used instead.
        if (mc.getSingleplayerServer() != null) {
            return mc.getSingleplayerServer().getRecipeManager();
        }
        return null;
    }

    /** 取配方结果物品：遍历展示条件的首个可解析结果。 */
    private static ItemStack recipeResult(Recipe<?> recipe, Level level) {
        // A recipe can have several displays; the first that resolves to a non-empty stack wins,
        // and EMPTY makes collect skip the recipe.
        for (RecipeDisplay display : recipe.display()) {
            ItemStack stack = display.result().resolveForFirstStack(SlotDisplayContext.fromLevel(level));
            if (!stack.isEmpty()) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** 将一条配方格式化为可读文本，如 "crafting: 木板 + 木板 -> 4x 木棍"。 */
    private static String formatRecipe(RecipeHolder<?> holder, Level level) {
        Recipe<?> recipe = holder.value();
        String typeName = String.valueOf(recipe.getType());
        // Trims the type string: "minecraft:crafting_shaped" becomes "crafting_shaped" and
        // "RecipeType[minecraft:smelting]" becomes "smelting", while a type string from another
        // namespace is kept whole.
        if (typeName.startsWith("minecraft:") || typeName.startsWith("RecipeType[")) {
            int idx = typeName.indexOf(':');
            if (idx >= 0) {
                typeName = typeName.substring(idx + 1).replace("]", "");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(typeName).append(':');

        // Writes one name per entry of the placement ingredient list, joined with " + "; an empty
        // list gets the 无条件合成 marker instead.
        List<Ingredient> ings = recipe.placementInfo().ingredients();
        if (ings.isEmpty()) {
            sb.append(" 无条件合成");
        } else {
            for (int i = 0; i < ings.size(); i++) {
                if (i > 0) {
                    sb.append(" + ");
                }
                sb.append(ingredientName(ings.get(i)));
            }
        }

        ItemStack result = recipeResult(recipe, level);
        // The result is resolved again here, and its count and name give the tail, for example "->
        // 4x Stick".
        sb.append(" -> ").append(result.getCount()).append("x ").append(result.getHoverName().getString());
        return sb.toString();
    }

    /** 取材料的显示名（取首个匹配物品）。 */
    private static String ingredientName(Ingredient ing) {
        try {
            // Only the first item an ingredient accepts is named, so an ingredient that accepts
            // several items is shown by one of them; no match or any exception gives "?".
            return ing.items()
                    .map(Holder::value)
                    .map(ItemStack::new)
                    .map(s -> s.getHoverName().getString())
                    .findFirst()
                    .orElse("?");
        } catch (Exception ex) {
            return "?";
        }
    }

    private static Set<String> parseExcludedMods() {
        Set<String> set = new HashSet<>();
        String raw = PelvaraConfig.KNOWLEDGE_EXCLUDED_MODS.get();
        if (raw == null || raw.isBlank()) {
            return set;
        }
        // Splits comma-separated mod ids, trims each and drops blanks: " moda, ,modb" gives {moda,
        // modb}; later matching against namespaces is exact and case-sensitive.
        for (String s : raw.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) {
                set.add(t);
            }
        }
        return set;
    }

    /** 导出知识库到 config/pelvara/knowledge.json。 */
    private static void exportJson(List<ItemKnowledge> list) {
        try {
            Path dir = Platform.get().configDir().resolve("pelvara");
            Files.createDirectories(dir);
            // HTML escaping is off, so characters such as < and & are written as they are.
            Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            // The root object keeps insertion order: generated (epoch milliseconds), count, then
            // items.
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("generated", System.currentTimeMillis());
            root.put("count", list.size());
            root.put("items", list);
            // Overwrites any earlier export.
            Files.writeString(dir.resolve("knowledge.json"), gson.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // A failed write is only logged; collect still returns the index.
            Pelvara.LOGGER.warn("Pelvara: 导出知识库失败", ex);
        }
    }
}
