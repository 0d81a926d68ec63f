// Stand-in for the game's launcher and the mod loader's start: not Minecraft's, NeoForge's or Fabric's code.
// It loads the mod the way its loader does, then plays a session of commands read one a line.
package net.minecraft.client.main;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.lwjgl.glfw.GLFW;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The host launcher. {@code --gameDir DIR} (default {@code run}); then one command a line from
 * standard input until its end, {@code #} starting a comment. See the README for the commands.
 */
public final class Main {
    private static final Pattern DRAWN_TEXT = Pattern.compile("text (-?\\d+),(-?\\d+) (?:\\S+x )?\"(.*)\"");
    private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private static final List<RecipeHolder<?>> recipes = new ArrayList<>();
    private static Minecraft mc;
    private static Runnable loaderTick;
    private static UnaryOperator<Screen> modConfigScreen;

    private Main() {
    }

    /**
     * Unlike the game's launcher, which takes many options and opens a window, this reads only
     * --gameDir, defaulting to run rather than the current folder. It then feeds each line of
     * standard input to exec until the input ends.
     */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        start(gameDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            exec(line);
        }
        System.out.flush();
        System.exit(0);
    }

    /** Starts the game in the folder and loads the mod on the class path as its loader does. */
    public static synchronized void start(Path gameDir) throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                captured.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                captured.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        mc = new Minecraft(gameDir.toAbsolutePath());
        ClassLoader loader = Main.class.getClassLoader();
        if (loader.getResource("META-INF/neoforge.mods.toml") != null) {
            startNeoForge();
        } else if (loader.getResource("fabric.mod.json") != null) {
            startFabric();
        } else {
            throw new IllegalStateException("No mod on the class path");
        }
        System.out.println("game directory " + mc.gameDirectory);
    }

    private static void startNeoForge() throws Exception {
        List<ModContainer> loaded = new ArrayList<>();
        for (ModContainer container : ModList.get().getContainers()) {
            if (container.getSource() != null) {
                Class<?> modClass = findModClass(container);
                // Only a constructor taking exactly an IEventBus and a ModContainer is tried here.
                // NeoForge also accepts other constructor forms, such as these parameters in
                // another order or none at all.
                modClass.getConstructor(IEventBus.class, ModContainer.class)
                        .newInstance(container.getEventBus(), container);
                loaded.add(container);
                System.out.println("NeoForge: loaded " + container.getModId() + " " + container.getModInfo().getVersion()
                        + " (" + modClass.getName() + ")");
            }
        }
        for (ModContainer container : loaded) {
            container.getEventBus().post(new FMLClientSetupEvent());
            container.getEventBus().post(new RegisterKeyMappingsEvent(mc.options));
        }
        loaderTick = () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        modConfigScreen = parent -> {
            for (ModContainer container : loaded) {
                var factory = container.getCustomExtension(IConfigScreenFactory.class);
                if (factory.isPresent()) {
                    return factory.get().createScreen(container, parent);
                }
            }
            throw new IllegalStateException("No mod has a config screen");
        };
    }

    /** The class annotated {@code @Mod(<its id>)} in the mod's own file, as the loader scans it. */
    private static Class<?> findModClass(ModContainer container) throws Exception {
        URL source = container.getSource();
        FileSystem jar = null;
        Path root;
        if (source.getProtocol().equals("jar")) {
            URL jarFile = ((JarURLConnection) source.openConnection()).getJarFileURL();
            jar = FileSystems.newFileSystem(Path.of(jarFile.toURI()), (ClassLoader) null);
            root = jar.getPath("/");
        } else {
            root = Path.of(source.toURI()).getParent().getParent();
        }
        // NeoForge finds @Mod classes from its own parsed scan of class files. Here a class file
        // is a candidate only if its raw bytes contain the @Mod type descriptor, and it is then
        // loaded without being initialised so the annotation's id can be read by reflection.
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                if (!contains(Files.readAllBytes(file), marker)) {
                    continue;
                }
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.').replace('\\', '.');
                Class<?> c = Class.forName(name, false, Main.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(container.getModId())) {
                    return c;
                }
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        throw new IllegalStateException("No @Mod class for " + container.getModId());
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= bytes.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    private static void startFabric() {
        FabricLoader loader = FabricLoader.getInstance();
        // Only client entrypoints run here, whereas Fabric runs every main entrypoint before the
        // client ones.
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
            System.out.println("Fabric: ran client entrypoint " + entrypoint.getClass().getName());
        }
        loaderTick = () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        // Mod Menu keeps a config screen factory for each mod. Here the first modmenu entrypoint
        // answers every mods command, and if there is none, get(0) throws.
        modConfigScreen = parent -> loader.getEntrypoints("modmenu", ModMenuApi.class).get(0)
                .getModConfigScreenFactory().create(parent);
    }

    /** Runs command lines and returns what was printed meanwhile. */
    public static synchronized String exec(String... lines) {
        captured.reset();
        for (String line : lines) {
            run(line.strip());
        }
        System.out.flush();
        return captured.toString(StandardCharsets.UTF_8);
    }

    private static void run(String command) {
        if (!command.isEmpty() && !command.startsWith("#")) {
            System.out.println("> " + command);
            Screen before = mc.gui.screen();
            try {
                run(command.split("\\s+"), afterFirstWord(command));
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
            if (mc.gui.screen() != before) {
                System.out.println("[screen] " + describe(mc.gui.screen()));
            }
        }
    }

    private static void run(String[] a, String rest) throws Exception {
        switch (a[0]) {
            case "item" -> {
                Item item = new Item(Component.literal(afterFirstWord(rest)));
                BuiltInRegistries.ITEM.register(Identifier.parse(a[1]), item);
            }
            case "entity" -> BuiltInRegistries.ENTITY_TYPE.register(Identifier.parse(a[1]),
                    new EntityType(Component.literal(afterFirstWord(rest))));
            case "recipe" -> {
                List<ItemStack> cells = new ArrayList<>();
                for (int i = 4; i < a.length; i++) {
                    cells.add(a[i].equals("-") ? ItemStack.EMPTY : new ItemStack(item(a[i])));
                }
                ItemStack result = new ItemStack(item(a[2]), Integer.parseInt(a[3]));
                recipes.add(new RecipeHolder<>(Identifier.fromNamespaceAndPath("launcher", "recipe_" + recipes.size()),
                        new Recipe<>(new RecipeType(Identifier.parse(a[1])), cells, result)));
            }
            // The game passes through loading screens before a world is ready. Here join builds
            // the level, player and integrated server at once and hands the server the recipes
            // added so far by recipe commands. It also starts with a miss under the crosshair and
            // closes any open screen.
            case "join" -> {
                ClientLevel level = new ClientLevel();
                mc.setSingleplayerServer(new MinecraftServer(new RecipeManager(recipes)));
                mc.level = level;
                mc.player = new LocalPlayer(level, new ClientPacketListener());
                mc.hitResult = new HitResult(HitResult.Type.MISS);
                mc.gui.setScreen(null);
                System.out.println("joined a singleplayer world");
            }
            case "leave" -> {
                mc.gui.setScreen(null);
                mc.player = null;
                mc.level = null;
                mc.hitResult = null;
                mc.setSingleplayerServer(null);
                System.out.println("left the world");
            }
            case "hold" -> player().setMainHandItem(new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1));
            case "look" -> {
                player(); // only in a world
                mc.hitResult = switch (a[1]) {
                    case "block" -> {
                        BlockPos pos = new BlockPos(0, 64, 3);
                        mc.level.setBlock(pos, new Block(item(a[2])).defaultBlockState());
                        yield new BlockHitResult(pos);
                    }
                    case "entity" -> {
                        EntityType type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(a[2]));
                        if (type == null) {
                            throw new IllegalArgumentException("unknown entity type " + a[2]);
                        }
                        yield new EntityHitResult(new Entity(type, mc.level));
                    }
                    default -> new HitResult(HitResult.Type.MISS);
                };
            }
            case "container" -> {
                List<ItemStack> stacks = new ArrayList<>();
                for (int i = 1; i < a.length; i++) {
                    stacks.add(new ItemStack(item(a[i])));
                }
                mc.gui.setScreen(new ContainerScreen(stacks));
            }
            case "mouse" -> moveMouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            // Within a frame the game runs its queued tasks before its ticks. Here each tick first
            // fires the loader's end-of-tick event and then drains the queue, so a task that a
            // tick listener queues runs within the same tick command.
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) {
                    loaderTick.run();
                    mc.runTasks();
                }
            }
            case "key" -> mc.options.keyMappings.stream().filter(k -> k.getName().equals(a[1])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no key mapping " + a[1])).click();
            case "mods" -> mc.gui.setScreen(modConfigScreen.apply(mc.gui.screen()));
            case "click" -> {
                if (a.length == 3 && a[1].matches("-?\\d+(\\.\\d+)?") && a[2].matches("-?\\d+(\\.\\d+)?")) {
                    click(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                } else {
                    clickLabel(rest);
                }
            }
            case "drag" -> {
                double x1 = Double.parseDouble(a[1]);
                double y1 = Double.parseDouble(a[2]);
                double x2 = Double.parseDouble(a[3]);
                double y2 = Double.parseDouble(a[4]);
                Screen s = screen();
                moveMouse(x1, y1);
                frame(s);
                s.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
                moveMouse(x2, y2);
                s.mouseDragged(new MouseButtonEvent(x2, y2, 0), x2 - x1, y2 - y1);
                s.mouseReleased(new MouseButtonEvent(x2, y2, 0));
            }
            case "scroll" -> {
                Screen s = screen();
                moveMouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                frame(s);
                mc.setControlDown(a.length > 4 && a[4].equals("ctrl"));
                try {
                    s.mouseScrolled(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3]));
                } finally {
                    mc.setControlDown(false);
                }
            }
            case "type" -> {
                Screen s = screen();
                rest.chars().forEach(c -> s.charTyped((char) c));
            }
            case "press" -> screen().keyPressed(new KeyEvent(switch (a[1]) {
                case "enter" -> GLFW.GLFW_KEY_ENTER;
                case "escape" -> GLFW.GLFW_KEY_ESCAPE;
                case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
                default -> throw new IllegalArgumentException("unknown key " + a[1]);
            }, 0, 0));
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(a[1]);
                do {
                    mc.runTasks();
                    Thread.sleep(10);
                } while (System.currentTimeMillis() < end);
                mc.runTasks();
            }
            case "screen" -> {
                Screen s = mc.gui.screen();
                System.out.println("screen: " + describe(s));
                if (s != null) {
                    frame(s).forEach(d -> System.out.println("  " + d));
                }
            }
            default -> System.out.println("unknown command: " + a[0]);
        }
    }

    private static String afterFirstWord(String text) {
        return text.replaceFirst("^\\S+\\s*", "");
    }

    private static String describe(Screen s) {
        return s == null ? "none" : s.getClass().getName() + " \"" + s.getTitle().getString() + "\"";
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == Items.AIR && !Identifier.parse(id).equals(BuiltInRegistries.ITEM.getKey(Items.AIR))) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return item;
    }

    private static LocalPlayer player() {
        if (mc.player == null) {
            throw new IllegalStateException("not in a world");
        }
        return mc.player;
    }

    private static Screen screen() {
        if (mc.gui.screen() == null) {
            throw new IllegalStateException("no screen is open");
        }
        return mc.gui.screen();
    }

    private static void moveMouse(double x, double y) {
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.setPos(x * scale, y * scale);
    }

    /** One frame of what the screen draws, as the game renders before each input. */
    private static List<String> frame(Screen s) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        double scale = mc.getWindow().getGuiScale();
        s.extractRenderState(g, (int) (mc.mouseHandler.xpos() / scale), (int) (mc.mouseHandler.ypos() / scale), 0);
        return g.drawn();
    }

    private static void click(double x, double y) {
        Screen s = screen();
        moveMouse(x, y);
        frame(s);
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        s.mouseClicked(event, false);
        s.mouseReleased(event);
    }

    /** Clicks the widget with this text, else a drawn text; an exact match first, then one containing it. */
    private static void clickLabel(String label) {
        Screen s = screen();
        for (boolean exact : new boolean[]{true, false}) {
            for (AbstractWidget w : s.children()) {
                String text = w.getMessage().getString().strip();
                if (exact ? text.equals(label) : text.contains(label)) {
                    click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
                    return;
                }
            }
            for (String drawn : frame(s)) {
                Matcher m = DRAWN_TEXT.matcher(drawn);
                if (m.matches() && (exact ? m.group(3).strip().equals(label) : m.group(3).contains(label))) {
                    click(Integer.parseInt(m.group(1)) + 2, Integer.parseInt(m.group(2)) + 4);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing labelled \"" + label + "\" on the screen");
    }
}
