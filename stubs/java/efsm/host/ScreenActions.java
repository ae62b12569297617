// Host stand-in: console lines for the config screen. `config` does what the mod list's Config
// button does (the ConfigScreenFactory the mod registered, with the mod list as parent); `widgets`,
// `click` and `screen` act on the open screen as the player's mouse would.
package efsm.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

final class ScreenActions {
    /** One widget of the open screen; list is the scrolling list (and row) holding it, or null. */
    private record Widget(AbstractWidget widget, ContainerObjectSelectionList<?> list, Object row) {}

    /** The mod list the config screen is opened from and returns to. */
    private static final class ModListScreen extends Screen {
        ModListScreen() {
            super(Component.literal("Mods"));
        }
    }

    private ScreenActions() {}

    static void register() {
        Host.step("language en_us (" + HostLanguage.load() + " keys)");
        Console.action("config", "config                      open the mod's config screen (mod list > Config)", args -> open());
        Console.action("widgets", "widgets                     list the open screen's widgets", args -> list());
        Console.action("click", "click <n|label>             click a widget of the open screen", ScreenActions::click);
        Console.action("screen", "screen                      render the open screen once (prints what it draws)", args -> {
            Screen screen = current();
            System.out.println("[screen] render " + screen.getTitle().getString() + " " + screen.width + "x" + screen.height);
            screen.render(new GuiGraphics(), -1, -1, 0);
        });
    }

    private static void open() {
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                .orElseThrow(() -> new Console.UsageException("the mod registered no config screen"))
                .get();
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof ModListScreen)) mc.setScreen(new ModListScreen());
        mc.setScreen(factory.screenFunction().apply(mc, mc.screen));
        list();
    }

    private static void list() {
        Screen screen = current();
        List<Widget> widgets = widgets(screen);
        System.out.println("[screen] " + screen.getTitle().getString() + ": " + widgets.size() + " widgets");
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i).widget();
            System.out.println("  " + (i + 1) + " " + (w.active ? "active" : "inactive") + " \"" + w.getMessage().getString() + "\"");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void click(String[] args) {
        if (args.length == 0) throw new Console.UsageException("usage: click <n|label>");
        Screen screen = current();
        List<Widget> widgets = widgets(screen);
        int index = find(widgets, String.join(" ", args));
        Widget target = widgets.get(index);
        AbstractWidget w = target.widget();
        String label = w.getMessage().getString();
        // Lay the screen out as a frame does (rows get their place when drawn), scrolling the row into view first.
        if (target.list() != null) ((ContainerObjectSelectionList) target.list()).ensureVisible((ContainerObjectSelectionList.Entry) target.row());
        screen.render(new GuiGraphics(line -> {}), -1, -1, 0);
        if (!screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0)) {
            System.out.println("[screen] " + (index + 1) + " \"" + label + "\" is inactive: nothing happens");
            return;
        }
        System.out.println("[screen] clicked " + (index + 1) + " \"" + label + "\"");
        Screen now = Minecraft.getInstance().screen;
        if (now != screen) {
            System.out.println("[screen] now " + (now == null ? "none (in game)" : now.getTitle().getString()));
        } else if (widgets(now).stream().anyMatch(x -> x.widget() == w)) {
            System.out.println("[screen] " + (index + 1) + " now \"" + w.getMessage().getString() + "\"");
        } else {
            System.out.println("[screen] widgets rebuilt");
        }
    }

    /** A widget by its number, else by its label (whole label, else the one label starting so; any case). */
    private static int find(List<Widget> widgets, String key) {
        if (key.matches("\\d+")) {
            int n = Integer.parseInt(key);
            if (n < 1 || n > widgets.size()) throw new Console.UsageException("no widget " + n + " (1-" + widgets.size() + ")");
            return n - 1;
        }
        String wanted = key.toLowerCase(Locale.ROOT);
        List<Integer> exact = new ArrayList<>();
        List<Integer> prefix = new ArrayList<>();
        for (int i = 0; i < widgets.size(); i++) {
            String label = widgets.get(i).widget().getMessage().getString().toLowerCase(Locale.ROOT);
            if (label.equals(wanted)) exact.add(i);
            else if (label.startsWith(wanted)) prefix.add(i);
        }
        List<Integer> found = exact.isEmpty() ? prefix : exact;
        if (found.isEmpty()) throw new Console.UsageException("no widget labelled \"" + key + "\"");
        if (found.size() > 1) throw new Console.UsageException("\"" + key + "\" matches widgets "
                + found.stream().map(i -> String.valueOf(i + 1)).toList());
        return found.get(0);
    }

    /** The screen's widgets in input order, the rows of a scrolling list in place of the list. */
    private static List<Widget> widgets(Screen screen) {
        List<Widget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w) {
                widgets.add(new Widget(w, null, null));
            } else if (child instanceof ContainerObjectSelectionList<?> list) {
                for (ContainerObjectSelectionList.Entry<?> row : list.children()) {
                    for (GuiEventListener c : row.children()) {
                        if (c instanceof AbstractWidget w) widgets.add(new Widget(w, list, row));
                    }
                }
            }
        }
        return widgets;
    }

    private static Screen current() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new Console.UsageException("no screen is open (config opens one)");
        return screen;
    }
}
