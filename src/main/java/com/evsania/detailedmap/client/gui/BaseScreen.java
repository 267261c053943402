package com.evsania.detailedmap.client.gui;

import com.mojang.blaze3d.platform.Window;
import com.evsania.detailedmap.RAConfig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Базовое меню мода: своя шкала GUI, панель с заголовком, кнопки «закрыть» и «назад»,
 * зона прокрутки со скроллбаром. build() вызывается при каждой перестройке (refresh).
 * Прокрутка: {@link #scrollArea}, затем виджеты добавлять через {@link #addScroll} —
 * скроллер двигает их сам; статичный контент зоны рисуется в {@link #renderScrolled}
 * и {@link #renderScrolledOver}.
 */
public abstract class BaseScreen extends Screen implements Refreshable {
    /**
     * When null there is no back button, and Escape sets a null screen, which closes the menu.
     */
    @Nullable
    protected final Screen parent;
    protected final Icon icon;
    private final int prefW, prefH;

    protected int left, top, pw, ph;
    /**
     * Множитель высоты панели относительно prefH; итоговая высота не меньше prefH
     * и не больше высоты окна.
     */
    protected float growHeight = 1f;

    private final List<AbstractWidget> scrollWidgets = new ArrayList<>();
    /**
     * Keyed by instance: the unscrolled Y of each scroll widget, taken when it was added.
     */
    private final Map<AbstractWidget, Integer> scrollBase = new IdentityHashMap<>();
    protected int scrollTop = -1, scrollBottom = -1;
    /** Конец статичного контента внутри зоны прокрутки (надписи, цвета) — учитывается в скролле. */
    protected int scrollContentEnd;
    protected double scroll;
    private int scrollMax;
    private boolean draggingBar;

    protected BaseScreen(@Nullable Screen parent, Icon icon, Component title, int prefW, int prefH) {
        super(title);
        this.parent = parent;
        this.icon = icon;
        this.prefW = prefW;
        this.prefH = prefH;
    }

    /** Родная шкала GUI майнкрафта (авто или выбранная значением опции), без ужатия. */
    private static int vanillaScale(Minecraft mc) {
        return mc.m_91268_().m_85385_(mc.f_91066_.m_231928_().m_231551_(), mc.m_91390_());
    }

    /**
     * Свой масштаб меню. Значение конфига ≤ 0 — авто: родная шкала, уменьшаемая,
     * пока панель не поместится в окно. Иначе — заданная шкала в пределах от 1
     * до максимума для окна.
     */
    private void applyMenuScale() {
        // Auto example: 1280×720 window, prefW 340, prefH 250, native scale 4. 320 < 356, so 3;
        // 240 < 266, so 2; 640 and 360 both fit, so the scale is 2.
        Window win = f_96541_.m_91268_();
        int vanilla = vanillaScale(f_96541_);
        int max = win.m_85385_(0, f_96541_.m_91390_());
        int want = RAConfig.CLIENT.menuScale.get();
        int s;
        if (want <= 0) {
            s = vanilla;
            while (s > 1 && (win.m_85441_() / s < prefW + 16 || win.m_85442_() / s < prefH + 16)) s--;
        } else {
            s = Math.max(1, Math.min(want, max));
        }
        // The window scale is changed only when it differs, to avoid a needless rescale.
        if (s != (int) win.m_85449_()) {
            win.m_85378_(s);
        }
        // Screen size is re-read after rescaling so the layout below uses the new scaled size.
        f_96543_ = win.m_85445_();
        f_96544_ = win.m_85446_();
    }

    /** Возвращает родную шкалу GUI (вызывается при выходе из меню). */
    public static void restoreScale() {
        Minecraft mc = Minecraft.m_91087_();
        Window win = mc.m_91268_();
        int s = vanillaScale(mc);
        if (s != (int) win.m_85449_()) {
            win.m_85378_(s);
        }
    }

    @Override
    public void m_7861_() {
        // init sets the menu's own scale, so the native scale is put back when the screen goes
        // away.
        restoreScale();
        super.m_7861_();
    }

    @Override
    protected void m_7856_() {
        applyMenuScale();
        // Keeps at least 8 px margin on each side; on small windows the panel is narrower than
        // prefW.
        pw = Math.min(prefW, f_96543_ - 16);
        // Example: prefH 250, growHeight 1.4 gives 350, then capped at screen height minus 16.
        ph = Math.min(Math.max(prefH, Math.round(prefH * growHeight)), f_96544_ - 16);
        left = (f_96543_ - pw) / 2;
        top = (f_96544_ - ph) / 2;
        // init runs again on every rebuild, so old scroll widgets are dropped. scroll itself is
        // kept, so the position survives a refresh; finishScroll clamps it.
        scrollWidgets.clear();
        scrollBase.clear();
        scrollBottom = -1;
        scrollTop = -1;
        scrollContentEnd = 0;

        m_142416_(new IconButton(left + pw - 21, top + 4, 17, 17, Icon.CLOSE,
                Component.m_237119_(), b -> f_96541_.m_91152_(null))
                .tip(Component.m_237115_("raffmansmap.gui.close")));
        if (parent != null) {
            m_142416_(new IconButton(left + 4, top + 4, 17, 17, Icon.BACK,
                    Component.m_237119_(), b -> f_96541_.m_91152_(parent))
                    .tip(Component.m_237115_("raffmansmap.gui.back")));
        }

        // Must run before finishScroll, which needs the widgets and scrollContentEnd that build()
        // sets.
        build();
        finishScroll();
    }

    /** Создание кнопок/виджетов и {@link #scrollArea} — с актуальным состоянием. */
    protected abstract void build();

    protected int contentTop() {
        return top + 30;
    }

    /** Задаёт зону прокрутки; виджеты в неё — через {@link #addScroll}. */
    protected void scrollArea(int fromY, int toY) {
        scrollTop = fromY;
        scrollBottom = toY;
    }

    /** Добавляет виджет в зону прокрутки; скроллер сам двигает и рисует его. */
    protected <T extends AbstractWidget> T addScroll(T w) {
        scrollWidgets.add(w);
        // Records the current Y as the base, so the widget must be placed at its unscrolled
        // position before this call.
        scrollBase.put(w, w.m_252907_());
        // These widgets are drawn by the scroll loop in the render method, inside the clip.
        return m_7787_(w);
    }

    protected boolean hasScrollArea() {
        // Both bounds must be set; the -1 defaults mean no scroll area.
        return scrollTop >= 0 && scrollBottom > scrollTop;
    }

    /** Сброс прокрутки к началу. */
    protected void resetScroll() {
        scroll = 0;
    }

    private void finishScroll() {
        if (!hasScrollArea()) {
            scrollMax = 0;
            return;
        }
        // низ контента: либо статичный (scrollContentEnd), либо самый нижний виджет
        int bottom = Math.max(scrollTop, scrollContentEnd);
        for (AbstractWidget w : scrollWidgets) {
            bottom = Math.max(bottom, scrollBase.get(w) + w.m_93694_());
        }
        // Leaves 6 px below the lowest content. Example: content ends at 300, scrollBottom 200:
        // scrollMax = 106.
        scrollMax = Math.max(0, bottom + 6 - scrollBottom);
        // Clamping keeps a kept position valid after the content has shrunk.
        scroll = Mth.m_14008_(scroll, 0, scrollMax);
        applyScroll();
    }

    private void applyScroll() {
        int off = (int) Math.round(scroll);
        for (AbstractWidget w : scrollWidgets) {
            int y = scrollBase.get(w) - off;
            w.m_253211_(y);
            // видим, если хотя бы частично попадает в зону прокрутки
            w.f_93624_ = y + w.m_93694_() > scrollTop && y < scrollBottom;
        }
    }

    private boolean inScrollView(double mx, double my) {
        return hasScrollArea() && my >= scrollTop && my < scrollBottom
                && mx >= left && mx < left + pw;
    }

    private int barX() {
        return left + pw - 6;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Works anywhere over the panel, 24 px per wheel notch.
        if (scrollMax > 0 && mx >= left && mx < left + pw && my >= top && my < top + ph) {
            scroll = Mth.m_14008_(scroll - delta * 24, 0, scrollMax);
            applyScroll();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The hit strip is 7 px wide, centred on the 3 px bar.
        if (scrollMax > 0 && button == 0
                && mx >= barX() - 2 && mx < barX() + 5 && my >= scrollTop && my < scrollBottom) {
            draggingBar = true;
            dragBarTo(my);
            return true;
        }
        // Клик вне зоны прокрутки не должен попадать в scroll-виджеты, выступающие за её край:
        // на время клика прячем их все, затем возвращаем прежнюю видимость.
        if (!scrollWidgets.isEmpty() && !inScrollView(mx, my)) {
            // A copy, so the loop in finally still has the same widgets if the click rebuilds the
            // screen.
            List<AbstractWidget> hidden = new ArrayList<>(scrollWidgets);
            boolean[] vis = new boolean[hidden.size()];
            for (int i = 0; i < vis.length; i++) {
                vis[i] = hidden.get(i).f_93624_;
                hidden.get(i).f_93624_ = false;
            }
            try {
                return super.m_6375_(mx, my, button);
            } finally {
                for (int i = 0; i < vis.length; i++) {
                    AbstractWidget w = hidden.get(i);
                    // After a rebuild the old widgets are no longer in scrollBase; they are left
                    // hidden, not shown again.
                    if (scrollBase.containsKey(w)) w.f_93624_ = vis[i];
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (draggingBar) {
            dragBarTo(my);
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Any release ends a bar drag, even one outside the bar.
        draggingBar = false;
        return super.m_6348_(mx, my, button);
    }

    private void dragBarTo(double my) {
        // max(1, …) avoids division by zero. The view is centred on the pointer. Example: viewH
        // 100, scrollMax 200, pointer at mid-height: 0.5 × 300 − 50 = 100.
        double frac = (my - scrollTop) / Math.max(1, scrollBottom - scrollTop);
        scroll = Mth.m_14008_(frac * (scrollMax + (scrollBottom - scrollTop))
                - (scrollBottom - scrollTop) / 2.0, 0, scrollMax);
        applyScroll();
    }

    @Override
    public void refresh() {
        m_232761_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (f_96541_.f_91073_ != null) {
            g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
        }
        Gfx.panel(g, left, top, pw, ph);

        // полоса заголовка внутри рамки панели
        g.m_280509_(left + 1, top + 1, left + pw - 1, top + 25, 0xFF262C38);
        int ix = left + (parent != null ? 26 : 8);
        icon.draw(g, ix, top + 5, 16, 0xFF5B9DFF);
        g.m_280614_(f_96547_, f_96539_, ix + 21, top + 9, 0xFFE8ECF2, false);

        renderContent(g, mouseX, mouseY, partialTick);

        if (hasScrollArea()) {
            boolean in = inScrollView(mouseX, mouseY);
            // Rounded the same way as applyScroll, so static content and widgets stay aligned.
            int off = (int) Math.round(scroll);
            g.m_280588_(left + 1, scrollTop, left + pw - 1, scrollBottom);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, -off, 0);
            // The mouse Y is moved into content coordinates. Outside the view, -10000 stops
            // clipped content from reacting to hover.
            renderScrolled(g, mouseX, in ? mouseY + off : -10000, partialTick);
            g.m_280168_().m_85849_();
            for (AbstractWidget w : scrollWidgets) {
                if (w.f_93624_) {
                    // The widgets were already moved by applyScroll, so they are drawn without the
                    // translation and with the unshifted mouse Y.
                    w.m_88315_(g, mouseX, in ? mouseY : -10000, partialTick);
                }
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, -off, 0);
            renderScrolledOver(g, mouseX, in ? mouseY + off : -10000, partialTick);
            g.m_280168_().m_85849_();
            g.m_280618_();

            if (scrollMax > 0) {
                int viewH = scrollBottom - scrollTop;
                // Bar height is proportional to the visible share, at least 14 px. Example: viewH
                // 100, scrollMax 100: 50 px.
                int barH = Math.max(14, viewH * viewH / (viewH + scrollMax));
                // Dividing by scrollMax is only reached when scrollMax > 0.
                int barY = scrollTop + (int) ((viewH - barH) * (scroll / scrollMax));
                g.m_280509_(barX(), scrollTop, barX() + 3, scrollBottom, 0x40000000);
                g.m_280509_(barX(), barY, barX() + 3, barY + barH,
                        draggingBar ? 0xFF5B9DFF : 0xFF5B6476);
                // Shades the edge where more content lies beyond the view.
                if (scroll > 0) g.m_280024_(left + 1, scrollTop, left + pw - 8,
                        scrollTop + 6, 0x60000000, 0x00000000);
                if (scroll < scrollMax) g.m_280024_(left + 1, scrollBottom - 6, left + pw - 8,
                        scrollBottom, 0x00000000, 0x60000000);
            }
        }

        // Regular widgets draw after the scroll area, and the overlay after everything.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        renderOverlay(g, mouseX, mouseY, partialTick);
    }

    /** Статичный контент под заголовком (вне прокрутки). */
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Контент зоны прокрутки, рисуется со смещением прокрутки под scroll-виджетами. */
    protected void renderScrolled(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Рисуется со смещением прокрутки поверх scroll-виджетов (например, подсказки). */
    protected void renderScrolledOver(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Оверлей поверх всего экрана. */
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    protected void label(GuiGraphics g, Component text, int x, int y, int color) {
        g.m_280614_(f_96547_, text, x, y, color, false);
    }
}
