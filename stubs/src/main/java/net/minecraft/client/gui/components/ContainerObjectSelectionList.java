// Stand-in for Minecraft's ContainerObjectSelectionList (the game is not served): a vertical list of rows
// of widgets, scrolled by the mouse wheel; it renders the rows in view, finds the row under the mouse and hands it a click.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        implements GuiEventListener, Renderable, NarratableEntry {
    protected int width;
    private final int height;
    private int x;
    private final int y;
    private final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;

    /**
     * The minecraft argument is ignored here; Minecraft's list keeps it.
     */
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        this.width = width;
        this.height = height;
        this.y = y;
        this.itemHeight = itemHeight;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return x + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getScrollbarPosition() {
        return x + width / 2 + 124;
    }

    /**
     * Draws nothing in this stub, whereas Minecraft's list draws its background here.
     */
    protected void renderListBackground(GuiGraphics graphics) {
    }

    private int rowTop(int index) {
        return y + 4 - (int) scrollAmount + index * itemHeight;
    }

    private int rowAt(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY) || mouseX < getRowLeft() || mouseX > getRowLeft() + getRowWidth()) {
            return -1;
        }
        int index = (int) Math.floor((mouseY - rowTop(0)) / itemHeight);
        return index < children.size() ? index : -1;
    }

    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        int row = rowAt(mouseX, mouseY);
        return row < 0 ? null : children.get(row);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderListBackground(graphics);
        int hovered = rowAt(mouseX, mouseY);
        for (int i = 0; i < children.size(); i++) {
            int top = rowTop(i);
            // Partly visible rows are drawn whole in this stub, while Minecraft clips them to the
            // list's area.
            if (top + itemHeight > y && top < y + height) {
                children.get(i).render(graphics, i, top, getRowLeft(), getRowWidth(), itemHeight - 4, mouseX, mouseY, i == hovered, partialTick);
            }
        }
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        // Only passes the click to the row; Minecraft's list also focuses the clicked row and
        // handles the scrollbar.
        return row >= 0 && children.get(row).mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, children.size() * itemHeight - (height - 4));
        scrollAmount = Math.max(0, Math.min(maxScroll, scrollAmount - scrollY * itemHeight / 2.0));
        return true;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();
    }
}
