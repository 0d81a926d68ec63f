/*
 * For an output item id, finds the first 2×2 or 3×3 recipe that produces it and lays the recipe's
 * ingredients out as a square Grid of stacks. Every lookup, a miss included, stays in CACHE until
 * invalidate. getCached only reads the cache, while prefetchAsync (on a background thread) and
 * findShaped (on the calling thread) fill it through computeIfAbsent with doFind, so each id is
 * searched once until the next invalidate.
 */
package com.pelvara.knowledge;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;

/** 配方查询：根据产出物品ID查找 2×2 或 3×3 网格形式的合成配方（Mojang 映射）。 */
public final class RecipeLookup {

    private RecipeLookup() {
    }

    /**
     * 配方网格：width×height 单元格（宽==高），slots 长度 = width*height，
     * 第 i 个单元格对应 (row = i / width, col = i % width)。
     * 空单元格 item 为 ItemStack.EMPTY。
     */
    public record Grid(List<ItemStack> slots, int width, int height, ItemStack result, String typeName) {
    }

    /** 多线程安全缓存；未找到的结果也以 Optional.empty() 缓存。 */
    private static final Map<String, Optional<Grid>> CACHE = new ConcurrentHashMap<>();

    /**
     * 立即返回缓存结果（无则 Optional.empty()），非阻塞。
     * 未命中时依赖 prefetchAsync 异步预热。
     */
    public static Optional<Grid> getCached(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return Optional.empty();
        }
        // A missing key and a cached miss both come back empty, so callers cannot tell an id that
        // was never searched from one without a grid.
        Optional<Grid> g = CACHE.get(itemId);
        return g == null ? Optional.empty() : g;
    }

    /** 异步预热指定物品的配方查询到缓存（不阻塞调用线程）。 */
    public static void prefetchAsync(String itemId) {
        // The containsKey check only avoids launching a task; computeIfAbsent still keeps racing
        // prefetches from searching twice.
        if (itemId == null || itemId.isBlank() || CACHE.containsKey(itemId)) {
            return;
        }
        // runAsync without an executor runs on the common fork-join pool.
        CompletableFuture.runAsync(() -> CACHE.computeIfAbsent(itemId, RecipeLookup::doFind));
    }

    /**
     * 同步查询（在调用线程执行），结果写入缓存。
     */
    public static Optional<Grid> findShaped(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return Optional.empty();
        }
        // Runs doFind on this thread only when the id is absent; a cached result, empty or not, is
        // returned without searching.
        return CACHE.computeIfAbsent(itemId, RecipeLookup::doFind);
    }

    /** 世界/资源重载时调用，清空缓存（下次查询重建）。 */
    public static void invalidate() {
        CACHE.clear();
    }

    private static Optional<Grid> doFind(String itemId) {
        try {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            // With no client level the miss is cached too, so a lookup made before a world loads
            // stays empty until invalidate.
            if (level == null) {
                return Optional.empty();
            }
            RecipeManager rm = null;
            if ((Object) level instanceof ServerLevel serverLevel) {
                rm = serverLevel.recipeAccess();
            } else if (mc.getSingleplayerServer() != null) {
                rm = mc.getSingleplayerServer().getRecipeManager();
            }
            // Without an integrated server there is no recipe manager here, and the id is cached
            // as a miss.
            if (rm == null) {
                return Optional.empty();
            }

            // 遍历所有配方，返回首个产出目标物品且为 2×2 / 3×3 网格的配方
            for (RecipeHolder<?> holder : rm.getRecipes()) {
                try {
                    Recipe<?> recipe = holder.value();
                    // 产出归属匹配
                    ItemStack result = resultOf(recipe, level);
                    if (result.isEmpty()) {
                        continue;
                    }
                    Identifier rid = BuiltInRegistries.ITEM.getKey(result.getItem());
                    // Matches on the output's full registry id string, so itemId must be in
                    // namespace:path form, such as minecraft:stick.
                    if (rid == null || !rid.toString().equals(itemId)) {
                        continue;
                    }

                    // 提取配方的槽位布局
                    PlacementInfo info = recipe.placementInfo();
                    // Recipes whose placement info marks them impossible to place have no usable
                    // layout and are skipped.
                    if (info == null || info.isImpossibleToPlace()) {
                        continue;
                    }
                    IntList slotIdx = info.slotsToIngredientIndex();
                    List<Ingredient> ings = info.ingredients();
                    if (slotIdx == null || ings == null || slotIdx.isEmpty() || ings.isEmpty()) {
                        continue;
                    }

                    int size = slotIdx.size();
                    // 槽位数须为 4 或 9，反求宽==高
                    int w = (int) Math.round(Math.sqrt(size));
                    if (w * w != size || (w != 2 && w != 3)) {
                        continue;
                    }

                    // 将 slotsToIngredientIndex 映射为 w×w 的单元格列表
                    List<ItemStack> cells = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // Each slot holds an index into ings; an index out of range, a negative
                        // one included, marks an empty cell.
                        int idx = slotIdx.getInt(i);
                        if (idx < 0 || idx >= ings.size()) {
                            cells.add(ItemStack.EMPTY);
                        } else {
                            cells.add(firstStack(ings.get(idx)));
                        }
                    }
                    // The first matching recipe in getRecipes order wins, and later recipes for
                    // the same item are never considered; List.copyOf makes the slot list
                    // unmodifiable.
                    return Optional.of(new Grid(List.copyOf(cells), w, w, result, typeName(recipe)));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no recipe matched or an outer step threw; the empty result is cached like
        // any other miss.
        return Optional.empty();
    }

    /** 取配方结果物品：遍历展示条件取首个可解析结果。 */
    private static ItemStack resultOf(Recipe<?> recipe, Level level) {
        // Resolves the result the same way as KnowledgeCollector.recipeResult, but an exception
        // also gives EMPTY, which doFind treats as no match.
        try {
            for (RecipeDisplay display : recipe.display()) {
                ItemStack s = display.result().resolveForFirstStack(SlotDisplayContext.fromLevel(level));
                if (!s.isEmpty()) {
                    return s;
                }
            }
        } catch (Exception ignored) {
        }
        return ItemStack.EMPTY;
    }

    /** 取材料的首个匹配物品栈（用于渲染材料槽位图标）。 */
    private static ItemStack firstStack(Ingredient ing) {
        try {
            // Uses the first accepted item's default stack, so the cell shows count 1 and no
            // component changes.
            return ing.items().map(Holder::value).map(Item::getDefaultInstance).findFirst().orElse(ItemStack.EMPTY);
        } catch (Exception ex) {
            return ItemStack.EMPTY;
        }
    }

    private static String typeName(Recipe<?> recipe) {
        String s = String.valueOf(recipe.getType());
        // Unlike KnowledgeCollector.formatRecipe, this cuts any namespace:
        // "minecraft:crafting_shaped" and "othermod:press" give "crafting_shaped" and "press", and
        // "RecipeType[minecraft:smelting]" gives "smelting".
        int idx = s.indexOf(':');
        if (idx >= 0) {
            s = s.substring(idx + 1);
        }
        return s.replace("]", "");
    }
}
