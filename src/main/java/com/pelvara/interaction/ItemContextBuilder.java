/*
 * Turns the current client state into an ItemContext by trying three sources in a fixed priority:
 * the held item, then whatever the crosshair hits, then the slot under the mouse in an open
 * screen. Only the first source that yields something is used, so the context holds at most one
 * item when the BuildItemContext event is posted. The three config toggles decide which sources
 * may be tried; a disabled source is skipped, not tried later.
 */
package com.pelvara.interaction;

import com.pelvara.api.PelvaraEvents;
import com.pelvara.config.PelvaraConfig;
import com.pelvara.util.ReflectUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * 从当前游戏状态采集物品上下文。
 * 统一处理: 手持物品 / 视线指向方块实体 / 当前打开的界面与悬停槽位。
 */
public final class ItemContextBuilder {

    private ItemContextBuilder() {
    }

    /** 根据配置开关采集当前上下文。 */
    public static ItemContext captureCurrent() {
        return capture(PelvaraConfig.DETECT_HELD.get(),
                PelvaraConfig.DETECT_POINTED.get(),
                PelvaraConfig.DETECT_SCREEN.get());
    }

    public static ItemContext capture(boolean held, boolean pointed, boolean screen) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ItemContext ctx = new ItemContext();
        // With no local player, the empty context is returned without posting the event.
        if (player == null) {
            return ctx;
        }

        List<String> sources = new ArrayList<>();
        boolean got = false;

        if (held && addHeld(player, ctx)) {
            sources.add("手持");
            got = true;
        }
        // The !got guards make the sources exclusive: once the held item is found, the pointed and
        // screen sources are never queried.
        if (!got && pointed && addPointed(mc, player, ctx)) {
            sources.add("视线指向");
            got = true;
        }
        if (!got && screen && addScreen(mc, ctx)) {
            sources.add("界面选中");
        }

        // Because at most one label is ever added, the join yields a single label, or an empty
        // string when no source matched.
        ctx.setSourceDescription(String.join("+", sources));
        // Posted even when no source matched, with the same ctx that is returned.
        PelvaraEvents.post(new PelvaraEvents.BuildItemContext(ctx));
        return ctx;
    }

    private static boolean addHeld(Player player, ItemContext ctx) {
        // The main hand wins; the offhand is read only when the main hand is empty.
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            stack = player.getOffhandItem();
        }
        if (stack.isEmpty()) {
            return false;
        }
        ctx.addItem(toInfo(stack));
        return true;
    }

    private static boolean addPointed(Minecraft mc, Player player, ItemContext ctx) {
        // 准星指向的方块或实体（游戏每帧更新；可能尚未计算）
        HitResult hit = mc.hitResult;
        if (hit == null) {
            return false;
        }
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult bhr) {
            BlockState state = player.level().getBlockState(bhr.getBlockPos());
            // A block is turned into its item form; a block without one gives an empty stack, and
            // the method falls through to false.
            ItemStack stack = new ItemStack(state.getBlock());
            if (!stack.isEmpty()) {
                ctx.addItem(toInfo(stack));
                return true;
            }
        } else if (hit.getType() == HitResult.Type.ENTITY && hit instanceof EntityHitResult ehr) {
            Entity entity = ehr.getEntity();
            // Entities are not items, so the ItemInfo is built by hand from the entity type's
            // registry key, with count 1 and no NBT; a missing key falls back to unknown:entity
            // with namespace minecraft.
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            String regId = id != null ? id.toString() : "unknown:entity";
            String name = entity.getDisplayName().getString();
            ctx.addItem(new ItemContext.ItemInfo(regId, name,
                    id != null ? id.getNamespace() : "minecraft", 1, ""));
            return true;
        }
        return false;
    }

    private static boolean addScreen(Minecraft mc, ItemContext ctx) {
        Screen screen = ReflectUtil.currentScreen(mc);
        if (screen == null) {
            return false;
        }
        // The mouse position is in window pixels, while slots are laid out in GUI units, so
        // dividing by the GUI scale converts between them; at scale 2, a cursor at pixel 640 is
        // GUI x 320.
        double scale = mc.getWindow().getGuiScale();
        double mouseX = mc.mouseHandler.xpos() / scale;
        double mouseY = mc.mouseHandler.ypos() / scale;
        Slot slot = ReflectUtil.hoveredSlot(screen, mouseX, mouseY);
        // A hovered but empty slot counts as no result.
        if (slot != null && slot.hasItem()) {
            ctx.addItem(toInfo(slot.getItem()));
            return true;
        }
        return false;
    }

    private static ItemContext.ItemInfo toInfo(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String regId = id != null ? id.toString() : stack.getItem().toString();
        String displayName = stack.getHoverName().getString();
        String nbt = "";
        // Component changes are summarised only when the config allows it and the stack differs
        // from its item's defaults; the text is cut to 256 characters plus "...", so a
        // 300-character patch becomes 259 characters.
        if (PelvaraConfig.INCLUDE_NBT.get() && !stack.getComponentsPatch().isEmpty()) {
            String s = stack.getComponentsPatch().toString();
            nbt = s.length() > 256 ? s.substring(0, 256) + "..." : s;
        }
        // With no registry key the mod id is empty, which toPromptText then leaves out.
        String modId = id != null ? id.getNamespace() : "";
        return new ItemContext.ItemInfo(regId, displayName, modId, stack.getCount(), nbt);
    }
}
