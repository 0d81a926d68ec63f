/*
 * Reads GUI state: the open screen comes from the client's gui field, and the hovered slot comes
 * from reflectively calling getHoveredSlot(double, double) on the first class up the screen's
 * hierarchy that declares it.
 */
package com.pelvara.util;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.Slot;

/**
 * 反射辅助：按方法名查找并调用 Screen 上的方法。
 */
public final class ReflectUtil {
    private ReflectUtil() {
    }

    /** 当前打开的 Screen；gui 尚未就绪时返回 null。 */
    public static Screen currentScreen(Minecraft mc) {
        if (mc.gui != null) {
            return mc.gui.screen();
        }
        return null;
    }

    /**
     * 反射调用 Screen 上的 {@code getHoveredSlot(double, double)} 方法。
     *
     * @return 悬停槽位；取不到返回 null
     */
    public static Slot hoveredSlot(Screen screen, double mouseX, double mouseY) {
        // 沿继承链向上查找声明了 getHoveredSlot 的类
        Class<?> c = screen.getClass();
        while (c != null) {
            try {
                // getDeclaredMethod sees only this class's own methods, including private ones, so
                // a miss moves on to the superclass. Any other failure gives null.
                Method m = c.getDeclaredMethod("getHoveredSlot", double.class, double.class);
                m.setAccessible(true);
                return (Slot) m.invoke(screen, mouseX, mouseY);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
