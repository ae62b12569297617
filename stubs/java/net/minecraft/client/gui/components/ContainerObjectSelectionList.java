// Stand-in for the host game's ContainerObjectSelectionList (host not available): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * A vertical, scrollable list of rows between y0 and y1, each row itemHeight tall and holding
 * its own widgets. Rows lay their widgets out when rendered.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        implements Renderable, GuiEventListener, NarratableEntry {

    private static final int ROW_WIDTH = 220;

    protected final int width;
    protected final int y0;
    protected final int y1;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;

    protected ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.width = width;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
    }

    protected int addEntry(E entry) {
        this.entries.add(entry);
        return this.entries.size() - 1;
    }

    public List<E> children() {
        return this.entries;
    }

    /** Scrolls by the given amount, kept between the top and the last row. */
    public void setScrollAmount(double amount) {
        int maxScroll = Math.max(0, this.entries.size() * this.itemHeight + 4 - (this.y1 - this.y0 - 4));
        this.scrollAmount = Math.max(0, Math.min(amount, maxScroll));
    }

    /** Host (what the mouse wheel does): scrolls the least amount that shows the whole row. */
    public void ensureVisible(E entry) {
        int index = this.entries.indexOf(entry);
        if (index < 0) return;
        int top = this.y0 + 4 - (int) this.scrollAmount + index * this.itemHeight;
        if (top < this.y0) setScrollAmount(this.scrollAmount - (this.y0 - top));
        else if (top + this.itemHeight > this.y1) setScrollAmount(this.scrollAmount + top + this.itemHeight - this.y1);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = this.width / 2 - ROW_WIDTH / 2;
        for (int i = 0; i < this.entries.size(); i++) {
            int top = this.y0 + 4 - (int) this.scrollAmount + i * this.itemHeight;
            if (top + this.itemHeight < this.y0 || top > this.y1) continue;
            boolean hovering = mouseX >= left && mouseX < left + ROW_WIDTH && mouseY >= top && mouseY < top + this.itemHeight;
            this.entries.get(i).render(guiGraphics, i, top, left, ROW_WIDTH, this.itemHeight,
                    mouseX, mouseY, hovering, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseY < this.y0 || mouseY >= this.y1) return false;
        for (E entry : this.entries) {
            if (entry.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /** One row: its widgets take the clicks that land on them. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {

        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            for (GuiEventListener child : children()) {
                if (child.mouseClicked(mouseX, mouseY, button)) return true;
            }
            return false;
        }
    }
}
