/*
 * Builds and runs a tree of UI nodes loaded from a binary stream, each holding its geometry, an
 * integer type that picks a handler (shape, text, image, sprite model, menu, menu item, highlight,
 * scroll indicator, progress bar) and optional trigger-to-action pairs. handleEvent is the single
 * entry point: event 1 loads a node and then its children depth-first, 2 prepares, 4 and 8 signal
 * selection and deselection, 16 updates, 32 paints with nested clipping, and 64 drops cached
 * images. Active and selected flags flow down the tree through setFlag. Event 1 must come first,
 * because the other events index arrays that event 1 allocates.
 */
package jukebox;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget
{
    /**
     * Node kind read from the stream; it stays -1 until event 1 loads it, and the switch in
     * handleEvent dispatches on it to a type-specific handler.
     */
    public byte type = -1;
    public Widget parent;
    public Widget[] children;

    /**
     * Five shorts from the stream: x, y, width, height and Graphics anchor bits; layoutOrigin
     * turns them into a top-left corner.
     */
    public int[] location;
    /**
     * Lazily made 4-int translation: [0],[1] move the widget and its clip together, while [2],[3]
     * are applied after clipping, so they scroll content inside the clip, which the menu uses to
     * scroll its items.
     */
    protected int[] offset;
    /**
     * [0],[1] anchored top-left; [2] to [5] the clip rectangle recorded at the last paint; [6],[7]
     * the top-left of that clip in screen coordinates, used by contains.
     */
    protected int[] screenBounds;
    /**
     * Trigger of the action that last deactivated this widget, or -1; the update event reactivates
     * the widget once Engine.isPending stops reporting that trigger.
     */
    protected int pendingAction;

    // ACTION
    public int effect;
    /**
     * Pairs of shorts: [0] is a trigger checked with Engine.isPending, [1] the action handed to
     * Engine.runAction.
     */
    public int[][] actions;
    /**
     * Index 0 holds the active flags and index 1 the selected flags; in each pair [0] is what the
     * ancestors pass down and [1] is the widget's own flag, and the widget counts as active or
     * selected only when both are true.
     */
    public boolean[][] states;

    // TYPE SPECIFIC
    protected int[] attributes;
    /**
     * Menus only: [0] is set while a new selection waits for the next update to commit it.
     */
    protected boolean[] changed;
    /**
     * Per-type scratch integers whose length and meaning are set by the type-specific handler on
     * event 1.
     */
    protected int[] state;
    /**
     * Per-type objects: the gradient strip of a shape or the resolved string of a text widget.
     */
    protected Object[] values;

    // Dynamic elements
    protected Widget[] items;

    /**
     * Opacity from 0 to 0xff: 0 skips painting this widget and its subtree, and anything below
     * 0xff paints through an offscreen buffer that is blended in afterwards.
     */
    public int alpha;

    /**
     * Creates a new widget with the given parent (optional).
     */
    Widget(Widget parent)
    {
        this.parent = parent;

        alpha = 0xff;
        pendingAction = -1;
        screenBounds = new int[8];

        // Each own flag starts true; the inherited half is true only when the parent is active, or
        // selected, in both halves at construction time, so the parent's load handler, which runs
        // before its children are built, decides what new children inherit.
        states = new boolean[2][];
        for(int i = 0; i < states.length; ++i)
        {
            states[i] = new boolean[2];
            states[i][1] = true;
            states[i][0] = (parent != null ? (parent.states[i][1] && parent.states[i][0]) : true);
        }
    }

    /**
     * Generic handler method. The type of event can vary, the data can be a number of
     * different things.
     */
    public final void handleEvent(int type, Object data)
    {

        // Event 1 reads this node's header: the type byte, five location shorts, a byte-counted
        // list of ints for attributes, the effect short and a byte-counted list of short pairs for
        // actions. A read failure is printed and loading goes on with whatever was read.
        if (type == 1)
        {
            DataInputStream in = (DataInputStream)data;
            // Process shape data
            try
            {
                this.type = in.readByte();
                Log.log(0, "    type: " + this.type);
                location = new int[5];
                for(int i = 0; i < location.length; ++i)
                {
                    location[i] = in.readShort();
                    Log.log(0, "    location[" + i + "]: " + location[i]);
                }
                // The visible origin starts at the anchored corner, so contains has a position to
                // test before the first paint.
                layoutOrigin();
                screenBounds[6] = screenBounds[0];
                screenBounds[7] = screenBounds[1];
                attributes = new int[in.readByte()];
                Log.log(0, "    attributes: " + attributes.length);
                for(int i = 0; i < attributes.length; ++i)
                {
                    attributes[i] = in.readInt();
                }
                effect = in.readShort();
                Log.log(0, "    effect: " + effect);
                actions = new int[in.readByte()][];
                Log.log(0, "    actions: " + actions.length);
                for(int i = 0; i < actions.length; ++i)
                {
                    actions[i] = new int[2];
                    actions[i][0] = in.readShort();
                    actions[i][1] = in.readShort();
                    Log.log(0, "        [ " + actions[i][0] + " , " + actions[i][1] + " ]");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(type == 2)
        {
            if(actions != null)
            {
                Engine.registerActions(actions);
            }
        }
        else if(type == 4)
        {
            // Returning here also keeps the event from the type handler and the children, so a
            // hidden branch gets no selection notices.
            if(!states[0][0] || !states[1][0])
            {
                // if parent not active or if parent not selected
                return;
            }
        }
        else if(type == 16)
        {
            // The action checks only run when the widget has actions; widgets without them go
            // straight to their type handler even when inactive.
            if(actions != null)
            {
                if(!states[0][0] || !states[1][0])
                {
                    return;
                }

                // A widget that switched itself off through one of its actions stays off until
                // that trigger stops being pending, then turns itself back on.
                if(pendingAction != -1)
                {
                    if(!Engine.isPending(pendingAction, true))
                    {
                        pendingAction = -1;
                        setActive(true);
                    }
                }

                if(!states[0][1] || !states[1][1])
                {
                    return;
                }
                // Each pair whose trigger is pending runs its action, in array order; the scan
                // stops at the first action that deactivates this widget and remembers its
                // trigger, so the check above can reactivate the widget later.
                for(int i = 0; i < actions.length; ++i)
                {
                    if(Engine.isPending(actions[i][0], true))
                    {
                        Engine.runAction(actions[i][1]);
                    }
                    if(!states[0][1])
                    {
                        // Action was deactivated
                        pendingAction = actions[i][0];
                        return;
                    }
                }
            }
        }
        else if(type == 32)
        {
            if(alpha == 0)
            {
                return;
            }

            if(alpha < 0xff)
            {
                // The buffer covers only this widget's width and height, and the real target is
                // kept in the shared static fields until the composite step after the children
                // have painted.
                offscreenImage = Image.createImage(location[2], location[3]);
                if(offscreenImage != null)
                {
                    targetGraphics = (Graphics)data;
                    Graphics g = offscreenImage.getGraphics();
                    // The buffer is pre-filled with magenta, which MiscUtils.applyAlpha treats
                    // as transparent.
                    g.setColor(0x00ff00ff);
                    g.fillRect(0, 0, location[2], location[3]);
                    // Shifting by minus the top-left makes the widget draw at (0,0) in the buffer.
                    g.translate(-screenBounds[0], -screenBounds[1]);
                    data = g;
                }
            }

            if(!states[0][1] || !states[0][0] || data == null)
            {
                // if not active, if parent not active or if there is nothing to paint on
                return;
            }

            Graphics g = (Graphics)data;
            // A negative effect means none; an effect that is not ready suppresses the whole
            // subtree for this frame.
            if(effect >= 0)
            {
                if(!Engine.isEffectReady(effect))
                {
                    return;
                }
                Engine.applyEffect(g, effect, true);
            }
            if(offset != null)
            {
                g.translate(offset[0], offset[1]);
            }
            // clipRect intersects with the clip the parent left, so a child's visible area is
            // limited by its ancestors'.
            g.clipRect(screenBounds[0], screenBounds[1], location[2], location[3]);
            if(offset != null)
            {
                g.translate(offset[2], offset[3]);
            }
            // The resulting clip is recorded so children can restore it after they paint and
            // contains can hit-test what is really visible.
            screenBounds[2] = g.getClipX();
            screenBounds[3] = g.getClipY();
            screenBounds[4] = g.getClipWidth();
            screenBounds[5] = g.getClipHeight();
            // The visible origin is the top-left of the clip on the screen. For example, a 100-wide
            // widget whose left 40 are cut off gets an origin 40 further right, and one cut on its
            // right keeps its own.
            screenBounds[6] = screenBounds[2] + g.getTranslateX();
            screenBounds[7] = screenBounds[3] + g.getTranslateY();
        }

        // Types with no case here, such as 9, get only the shared steps above and below.
        switch(this.type)
        {
        case 0 :
            handleShape(type, data);
            break;
        case 1 :
            handleText(type, data);
            break;
        case 2 :
            handleImage(type, data);
            break;
        case 3 :
            handleModel(type, data);
            break;
        case 4 :
            handleMenu(type);
            break;
        case 5 :
            handleMenuItem(type);
            break;
        case 6 :
            resetOffset(type);
            break;
        case 7 :
            handleScrollIndicator(type, data);
            break;
        case 8 :
            if(type == 1)
            {
                state = new int[1];
            }
            break;
        case 10 :
            handleProgress(type, data);
            break;
        }

        // Children come after the parent's handler has run, as an unsigned byte count; each new
        // child reads its own header and subtree when the event is passed on below, so the stream
        // holds nodes in depth-first preorder.
        if(type == 1)
        {
            int childrenLength = 0;
            DataInputStream in = (DataInputStream)data;
            try
            {
                childrenLength = in.readUnsignedByte();
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }

            // A count of 0, or a failed read, leaves children as it was.
            if(childrenLength > 0)
            {
                children = new Widget[childrenLength];
                for(int i = 0; i < childrenLength; ++i)
                {
                    children[i] = new Widget(this);
                }
            }
        }

        // events with bit 0x10 set are not propagated to the children
        if(children != null && (type & 0x10) == 0)
        {
            // Children are handled in array order, so in painting later children cover earlier
            // ones.
            for(int i = 0; i < children.length; ++i)
            {
                children[i].handleEvent(type, data);
            }
        }

        // After the subtree has painted, the translations and the effect are undone in reverse
        // order and the clip is reset to the parent's recorded clip, so the next sibling starts
        // from the same state.
        if(type == 32)
        {
            if(data != null)
            {
                Graphics g = (Graphics)data;
                if(offset != null)
                {
                    g.translate(-offset[2], -offset[3]);
                    g.translate(-offset[0], -offset[1]);
                }
                if(effect >= 0)
                {
                    Engine.applyEffect(g, effect, false);
                }
                if(parent != null)
                {
                    g.setClip(parent.screenBounds[2], parent.screenBounds[3], parent.screenBounds[4], parent.screenBounds[5]);
                }
            }
            // A translucent widget's finished buffer is blended onto the saved target at its
            // top-left, and the shared fields are then cleared.
            if(alpha < 0xff && offscreenImage != null)
            {
                targetGraphics.drawImage(MiscUtils.applyAlpha(offscreenImage, alpha), screenBounds[0], screenBounds[1], 0);
                targetGraphics = null;
                offscreenImage = null;
            }
        }
    }

    /**
     * Converts the anchored point in location into a top-left corner; HCENTER is tested before
     * RIGHT and VCENTER before BOTTOM. For example x 120, width 50 and HCENTER give a left edge of
     * 95 (120 - 25).
     */
    private void layoutOrigin()
    {
        screenBounds[0] = location[0];
        if((location[4] & Graphics.HCENTER) != 0)
        {
            screenBounds[0] -= location[2] >> 1;
        }
        else if((location[4] & Graphics.RIGHT) != 0)
        {
            screenBounds[0] -= location[2];
        }

        screenBounds[1] = location[1];
        if((location[4] & Graphics.VCENTER) != 0)
        {
            screenBounds[1] -= location[3] >> 1;
        }
        else if((location[4] & Graphics.BOTTOM) != 0)
        {
            screenBounds[1] -= location[3];
        }
    }

    /**
     * Performs a bounding box check to see if a given point is inside this widget's visible bounds.
     */
    public final boolean contains(int x, int y)
    {
        // Both edges are inclusive, so a clip 50 wide starting at x 10 accepts x from 10 to 60.
        // Before the first paint the recorded clip size is zero, so only the anchored corner point
        // matches.
        if(x >= screenBounds[6] && x <= screenBounds[6] + screenBounds[4] && y >= screenBounds[7] && y <= screenBounds[7] + screenBounds[5])
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Writes the top-left plus the widget's own offset into loc[offset] and loc[offset + 1]; the
     * content offset in [2],[3] is not included.
     */
    public final void getPosition(int[] loc, int offset)
    {
        int x = screenBounds[0];
        int y = screenBounds[1];
        if(this.offset != null)
        {
            x += this.offset[0];
            y += this.offset[1];
        }
        loc[offset++] = x;
        loc[offset] = y;
    }

    /**
     * Picks the offset that moves the top-left to the absolute point (x, y): a top-left of (40,
     * 10) and a target of (100, 10) give an offset of (60, 0).
     */
    private void setOffsetFromAbsolute(int x, int y)
    {
        setOffset(x - screenBounds[0], y - screenBounds[1]);
    }

    /**
     * Allocating the array also creates the content offset [2],[3] at zero; this method never
     * changes them.
     */
    public final void setOffset(int x, int y)
    {
        if(offset == null)
        {
            offset = new int[4];
        }
        offset[0] = x;
        offset[1] = y;
    }

    /**
     * Same output layout as getPosition, but only the offset, reported as (0, 0) when none exists.
     */
    public final void getOffset(int[] loc, int offset)
    {
        int x = 0;
        int y = 0;
        if(this.offset != null)
        {
            x += this.offset[0];
            y += this.offset[1];
        }
        loc[offset++] = x;
        loc[offset] = y;
    }

    /**
     * True for widgets with an effect or actions, and for progress, type-8 and menu widgets.
     */
    public final boolean hasContent()
    {
        if(effect >= 0 || (actions != null && actions.length > 0) || type == 10 || type == 8
            || type == 4)
        {
            return true;
        }
        return false;
    }

    /**
     * Command 6 sets the own active flag from param; command 7 scrolls the nearest enclosing
     * type-4 or type-8 widget, forward for any nonzero param and backward for 0. Both return true
     * even when no such ancestor exists, and other commands return false.
     */
    public final boolean handleCommand(int command, int param)
    {
        switch(command)
        {
        case 6 :
            setActive(param != 0);
            return true;
        case 7 :
        {
            // find the closest menu or scroll widget up the tree
            Widget menu = this;
            while(menu != null && menu.type != 4 && menu.type != 8)
            {
                if((menu = menu.parent) == null)
                {
                    return true;
                }
            }
            int dir = 1;
            if(param == 0)
            {
                dir = -1;
            }
            if(menu.type == 4)
            {
                menu.scrollBy(dir);
            }
            else if(menu.type == 8)
            {
                // A type-8 widget only has its direction stored here, in the state its load gave it.
                // Nothing shown reads it back.
                menu.state[0] = dir;
            }
            return true;
        }
        }
        return false;
    }

    /**
     * Changes one half of a flag pair and pushes the combined value down: child 0 sets the
     * widget's own flag, and a nonzero child, as recursive calls pass with child + 1, sets the
     * inherited flag. When the flag already has the value nothing propagates, so the walk stops
     * where nothing changes. Deactivating an item turns its children's inherited flag false while
     * their own flags stay as they were, ready to apply again once the item is reactivated.
     */
    private void setFlag(int type, boolean value, int child)
    {
        /*
         * type == 0 --> active, type == 1 --> selected
         */

        try
        {

            boolean[] flags = states[type];
            if(child == 0)
            {
                if(flags[1] == value)
                {
                    return;
                }
                flags[1] = value;
            }
            else
            {
                if(flags[0] == value)
                {
                    return;
                }
                flags[0] = value;
            }

            // Children inherit the AND of both halves, so an own false hides the branch below even
            // when the inherited flag is true.
            value = flags[0] & flags[1];

            if(children != null)
            {
                for(int i = 0; i < children.length; ++i)
                {
                    children[i].setFlag(type, value, child + 1);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setActive(boolean active)
    {
        setFlag(0, active, 0);
    }

    private void setSelected(boolean selected)
    {
        setFlag(1, selected, 0);
    }

    /*
     * SHAPE_TYPE TYPE SPECIFIC METHODS
     */

    private void handleShape(int type, Object data)
    {

        // A shape keeps one cached image slot, filled on event 2 for gradients and emptied on
        // event 64.
        if(type == 1)
        {
            values = new Object[1];
            return;
        }
        if(type == 2)
        {
            // Gradient types 1 and 2 are cached as a column 1 pixel wide and full height, types 6
            // and 7 as a row 1 pixel high and full width; other shape types get no cache.
            int shapeType = attributes[0];

            /*
             * Gradients are cached as a one pixel wide or high strip.
             */

            int width = 0;
            int height = 0;

            if(shapeType == 1 || shapeType == 2)
            {
                width = 1;
                height = location[3];
            }
            else if(shapeType == 6 || shapeType == 7)
            {
                width = location[2];
                height = 1;
            }

            if(width != 0 && height != 0)
            {
                Image img = Image.createImage(width, height);
                Graphics g = img.getGraphics();
                // The translation puts the widget's top-left on the image origin, so drawing the
                // full-size gradient into the small image keeps only its first column or row.
                // values[0] is cleared first so the paint call draws the gradient itself instead
                // of tiling an old strip.
                g.translate(-screenBounds[0], -screenBounds[1]);
                values[0] = null;
                handleShape(32, g);
                values[0] = img;
                g.translate(screenBounds[0], screenBounds[1]);
            }

            return;
        }
        if(type == 16)
        {
            return;
        }
        if(type == 32)
        {
            int shapeType = attributes[0];
            // Type 3, and any colour whose top (alpha) byte is zero, draw nothing.
            if(shapeType == 3 || ((attributes[1] >> 24) & 0xff) == 0)
            {
                return;
            }

            if(location[2] == 0 || location[3] == 0)
            {
                Log.logThrottled(0, 1, 50000);
                return;
            }

            Graphics g = (Graphics)data;
            if(g == null)
            {
                return;
            }

            // With a cached strip the gradient is tiled: columns stepped right across the width,
            // or rows stepped down the height, each step being the strip's own width or height.
            if(values[0] != null)
            {
                Image img = (Image)values[0];
                int w = img.getWidth();
                int h = img.getHeight();
                int x = screenBounds[0];
                int y = screenBounds[1];
                if(shapeType == 1 || shapeType == 2)
                {
                    while(x < screenBounds[0] + location[2])
                    {
                        g.drawImage(img, x, y, 0);
                        x += w;
                    }
                }
                else if(shapeType == 6 || shapeType == 7)
                {
                    while(y < screenBounds[1] + location[3])
                    {
                        g.drawImage(img, x, y, 0);
                        y += h;
                    }
                }
                return;
            }

            int prevColor = g.getColor();
            g.setColor(attributes[1]);

            // Type 0 is a solid fill; a colour that is not fully opaque is drawn as a width*height
            // pixel array with alpha processing, so a 100x50 rectangle builds a 5000-int array on
            // every paint.
            if(shapeType == 0)
            {
                if(((attributes[1] >> 24) & 0xff) == 0xff)
                {
                    g.fillRect(screenBounds[0], screenBounds[1], location[2], location[3]);
                }
                else
                {
                    int[] rgb = new int[location[2] * location[3]];
                    for(int i = 0; i < rgb.length; ++i)
                    {
                        rgb[i] = attributes[1];
                    }
                    g.drawRGB(rgb, 0, location[2], screenBounds[0], screenBounds[1], location[2], location[3], true);
                }
            }
            else if(shapeType == 4)
            {
                // Type 4 is an outline covering exactly width by height pixels, hence the -1 on
                // both sizes.
                g.drawRect(screenBounds[0], screenBounds[1], location[2] - 1, location[3] - 1);
            }
            else if(shapeType == 5)
            {
                // Type 5 overlays two outlines, one inset a pixel horizontally and one inset
                // vertically, which leaves the four corner pixels unpainted.
                g.drawRect(screenBounds[0] + 1, screenBounds[1], location[2] - 3, location[3] - 1);
                g.drawRect(screenBounds[0], screenBounds[1] + 1, location[2] - 1, location[3] - 3);
            }
            else if(shapeType == 1)
            {
                // Gradient types draw from attributes[1] to attributes[2]; with a cache present
                // they are reached only while the strip is being built.
                MiscUtils.drawGradient(g, screenBounds[0], screenBounds[1], location[2], location[3],
                    attributes[1], attributes[2], 1);
            }
            else if(shapeType == 2)
            {
                MiscUtils.drawGradient(g, screenBounds[0], screenBounds[1], location[2], location[3],
                    attributes[1], attributes[2], 3);
            }
            else if(shapeType == 6)
            {
                MiscUtils.drawGradient(g, screenBounds[0], screenBounds[1], location[2], location[3],
                    attributes[1], attributes[2], 0);
            }
            else if(shapeType == 7)
            {
                MiscUtils.drawGradient(g, screenBounds[0], screenBounds[1], location[2], location[3],
                    attributes[1], attributes[2], 2);
            }

            g.setColor(prevColor);
            return;
        }
        // Event 64 drops the cached strip, so paints draw the gradient directly until event 2
        // rebuilds the strip.
        if(type == 64)
        {
            values[0] = null;
            return;
        }
    }

    /*
     * TEXT TYPE SPECIFIC METHODS
     */

    private void handleText(int type, Object data)
    {

        // state[0] holds how far the text overflows its parent, and values[0] holds the final
        // string.
        if(type == 1)
        {
            state = new int[1];
            values = new Object[1];
            return;
        }
        if(type == 2)
        {
            // The string comes from resource group 1 by the id in attributes[0]; attributes[1]
            // then picks the case rule applied after substitution.
            String text = (String) ResourceCache.get(1, attributes[0]);
            // Attributes from index 5 onward are values that replace "%*" placeholders in the
            // string. The last argument limits each call to one replacement, so placeholders
            // are filled in order.
            if(attributes.length > 5)
            {
                for(int i = 5; i < attributes.length; ++i)
                {
                    text = MiscUtils.replaceAll(text, "%*", Engine.formatValue(attributes[i]), false);
                }
            }
            switch(attributes[1])
            {
            case 1 :
                text = MiscUtils.toUpperCaseCz(text);
                break;
            case 2 :
                text = MiscUtils.toLowerCaseCz(text);
                break;
            case 3 :
            {
                char c;
                // Case 3 lowercases everything and capitalises only the first character that has a
                // distinct upper form, so "  hELLO world" becomes "  Hello world".
                StringBuffer sb = new StringBuffer(MiscUtils.toLowerCaseCz(text));
                for(int i = 0; i < sb.length(); ++i)
                {
                    char upper = MiscUtils.toUpperChar(c = sb.charAt(i));
                    if(c != upper)
                    {
                        sb.setCharAt(i, upper);
                        break;
                    }
                }
                text = sb.toString();
            }
                break;
            case 4 :
            {
                char c;
                StringBuffer sb = new StringBuffer(MiscUtils.toLowerCaseCz(text));
                // Case 4 capitalises each letter that follows a character with no distinct upper
                // form, so spaces, digits and punctuation all start a word: "hello 2nd-world"
                // becomes "Hello 2Nd-World".
                boolean wordStart = true;
                for(int i = 0; i < sb.length(); ++i)
                {
                    char upper = MiscUtils.toUpperChar(c = sb.charAt(i));
                    if(c == upper)
                    {
                        wordStart = true;
                    }
                    else
                    if(wordStart)
                    {
                        sb.setCharAt(i, upper);
                        wordStart = false;
                    }
                }
                text = sb.toString();
            }
                break;
            }
            values[0] = text;

            if(effect >= 0)
            {
                // how far the text exceeds the parent's inner width
                int width = Engine.drawTextWidth(attributes[3], text, 0, text.length());
                Log.log(0, "text <<" + text + ">> " + width);
                // For a 100-wide parent, a 10-pixel inset and 120 pixels of text, state[0] is 120
                // - (100 - 20) = 40. This path needs a parent.
                width -= (parent.location[2] - ((screenBounds[0] - parent.screenBounds[0]) << 1));
                state[0] = width;
            }

            return;
        }
        if(type == 4 || type == 8)
        {
            // Selection (4) and deselection (8) of text with an effect send the effect to the
            // engine as a command, with the overflow on selection and -1 on deselection.
            if(effect < 0)
            {
                return;
            }
            int val = -1;
            if(type == 4)
            {
                val = state[0];
            }
            Engine.sendCommand(effect, val);
            return;
        }
        if(type == 32)
        {
            Graphics g = (Graphics)data;
            String text = (String)values[0];
            // Text is drawn at the raw location with its anchor handled by the engine, shifted
            // left by the effect's width; attributes[2] picks a single line or wrapping within
            // location[2], and attributes[3] and attributes[4] are passed as the first two drawing
            // arguments.
            int x = location[0];
            if(effect >= 0)
            {
                x -= Engine.getEffectWidth(effect);
            }
            if(attributes[2] == 0)
            {
                Engine.drawText(g, attributes[3], attributes[4], text, 0, text.length(), x, location[1], location[4]);
            }
            else
            {
                Engine.drawTextWrapped(g, attributes[3], attributes[4], text, 0, text.length(), x, location[1], location[2], location[4]);
            }
            return;
        }
    }

    /*
     * IMAGE TYPE SPECIFIC METHODS
     */
    public static Image offscreenImage;
    /**
     * Shared by all widgets: the buffer and real target of the translucent widget being painted,
     * set during its paint and cleared after its composite.
     */
    public static Graphics targetGraphics;
    private void handleImage(int type, Object data)
    {

        if(type == 1)
        {
            return;
        }
        if(type == 16)
        {
            return;
        }
        // The image comes from resource group 2 by attributes[0] and is drawn at the anchored
        // location with attributes[1] and attributes[2] passed through.
        if(type == 32)
        {
            Graphics g = (Graphics)data;
            Image img = (Image)ResourceCache.get(2, attributes[0]);
            MiscUtils.drawImageWithAlpha(g, img, location[0], location[1], location[4], attributes[1], attributes[2]);
            return;
        }
    }

    /*
     * MENU TYPE SPECIFIC METHODS
     */

    private void handleMenu(int type)
    {
        // Menu state: [0] pending scroll step, [1] number of scroll indicators still animating,
        // [2] selected index, [3] previous index, [4] index waiting to be committed, [5] 1 while a
        // transition defers the end of a commit, [7] last item index. setOffset ensures the offset
        // array exists, since the content scroll in [2],[3] is read later.
        if(type == 1)
        {
            state = new int[8];
            changed = new boolean[1];
            setOffset(0, 0);
            return;
        }
        if(type == 2)
        {
            if(items == null)
            {
                // Items are built once from the children: type-5 children fill slots from 0 in
                // order, and the type-6 child, the highlight, goes in the extra slot after the
                // attributes[4] items.
                items = new Widget[attributes[4] + 1];
                int origLastIndex = attributes[4];
                state[7] = origLastIndex - 1;

                if(children != null)
                {
                    int counter = 0;
                    for(int i = 0; i < children.length; ++i)
                    {
                        if(children[i].type == 5)
                        {
                            items[counter++] = children[i];
                        }
                        else if(children[i].type == 6)
                        {
                            items[origLastIndex] = children[i];
                        }
                    }
                }
            }
            // The starting index is read from the engine value named by attributes[5], falling
            // back to 0 when out of range, and the update runs at once so the selection is
            // committed during preparation.
            int newIndex = Engine.getIndex(attributes[5]);
            if(newIndex >= attributes[4])
            {
                newIndex = 0;
            }
            selectIndex(newIndex);

            handleMenu(16);
            return;
        }
        if(type == 16)
        {
            // While a scroll indicator animates the menu does nothing, so a pending commit waits
            // until the indicators finish.
            if(state[1] != 0)
            {
                return;
            }

            // state[5] marks a commit whose last steps waited for a transition; once it has ended,
            // the old item is deactivated in mode 1 and the new one is selected and sent event 4.
            if(state[5] == 1)
            {
                // if transition active, skip remainder
                if(MainCanvas.transitioning)
                {
                    return;
                }
                state[5] = 0;
                int from = state[3];
                int to = state[2];
                if(attributes[0] == 1 && items[from] != null)
                {
                    items[from].setActive(false);
                }
                if(items[to] != null)
                {
                    items[to].setSelected(true);
                    items[to].handleEvent(4, null);
                }
            }

            // pointer selection of menu items
            if(attributes[0] == 0 && MainCanvas.hasPointerEvent(2) && contains(MainCanvas.getPointerX(), MainCanvas.getPointerY()))
            {
                // Only in mode 0: a press on the current item calls clearLatchedPointer, and the
                // first other item hit, skipping the highlight slot, is chosen through
                // selectIndex.
                int to = state[2];
                if(items[to].contains(MainCanvas.getPointerX(), MainCanvas.getPointerY()))
                {
                    MainCanvas.clearLatchedPointer();
                }
                for(int i = 0; i < items.length - 1; ++i)
                {
                    if(i != to && items[i].contains(MainCanvas.getPointerX(), MainCanvas.getPointerY()))
                    {
                        selectIndex(i);
                        MainCanvas.requestSnapshot();
                        break;
                    }
                }
            }
            else
            if(!changed[0])
            {
                // With no change pending, a menu bound to an engine value follows it unless it
                // writes its selection to a different value: if the value reads 3 while item 1 is
                // selected, scrollBy(2) is called.
                if(attributes[5] != -1)
                {
                    if(attributes[6] == attributes[5] || attributes[6] == -1)
                    {
                        int newIndex;
                        if((newIndex = Engine.getIndex(attributes[5])) >= attributes[4])
                        {
                            newIndex = 0;
                        }
                        if(newIndex != state[2])
                        {
                            scrollBy(newIndex - state[2]);
                        }
                    }
                }
            }

            // Commit: [2] takes the waiting index and [3] keeps the old one. The old item is
            // deselected and sent event 8; in mode 0 the new one is selected and sent event 4 at
            // once, while in mode 1 it is activated and a transition begins.
            if(changed[0])
            {
                changed[0] = false;
                int from = state[2];
                int to = state[4];
                int highlight = attributes[4];
                state[3] = from;
                state[2] = to;

                // set value of integer variable to attribute[6]
                if(attributes[6] != -1)
                {
                    Engine.setValue(attributes[6], to);
                }

                if(items[from] == null || items[to] == null)
                {
                    return;
                }
                items[from].setSelected(false);
                items[from].handleEvent(8, null);
                if(attributes[0] == 1)
                {
                    items[to].setActive(true);
                    if(from != to)
                    {
                        MainCanvas.startTransition(0, items[from], items[to], offset[2], offset[3]);
                    }
                }
                else
                {
                    items[to].setSelected(true);
                    items[to].handleEvent(4, null);
                }
                // translateX/Y and clipW/H give where the new item appears after the content
                // offset, for the visibility check below.
                int clipX = screenBounds[0];
                int clipY = screenBounds[1];
                int translateX = items[to].screenBounds[0] + items[to].offset[0] + offset[2];
                int translateY = items[to].screenBounds[1] + items[to].offset[1] + offset[3];
                int clipW = items[to].location[2];
                int clipH = items[to].location[3];

                if(items[highlight] != null)
                {
                    // The highlight is moved onto the new item and centred on it: for a 60-wide
                    // item and a 70-wide highlight, widthDiff is -10 and the highlight sits 5
                    // pixels left of the item. A highlight larger than the item replaces the
                    // item's rectangle in the visibility check.
                    items[highlight].setOffset(items[to].screenBounds[0] - items[highlight].screenBounds[0], items[to].screenBounds[1]
                        - items[highlight].screenBounds[1]);
                    int widthDiff = clipW - items[highlight].location[2];
                    int heightDiff = clipH - items[highlight].location[3];
                    items[highlight].offset[0] += widthDiff / 2;
                    items[highlight].offset[1] += heightDiff / 2;

                    if(widthDiff < 0)
                    {
                        translateX = items[highlight].screenBounds[0] + offset[2] + items[highlight].offset[0];
                        clipW = items[highlight].location[2];
                    }
                    if(heightDiff < 0)
                    {
                        translateY = items[highlight].screenBounds[1] + offset[3] + items[highlight].offset[1];
                        clipH = items[highlight].location[3];
                    }
                }
                // Content scrolls only when scrollBy recorded a step; a selection made through
                // selectIndex leaves state[0] alone.
                int scrollDirection;
                if((scrollDirection = state[0]) != 0)
                {
                    switch(attributes[3])
                    {
                    case 2 :
                    {
                        // Layout 2 uses the positions of items 0 and 1 as two slots. Moving
                        // forward sets the content offset to the distance from slot 1 to slot 0,
                        // with the old item at slot 0 and the new one at slot 1, so after the
                        // shift the new item shows at slot 0; moving back clears the offset and
                        // swaps the slots.
                        int fromSlot = 0;
                        int toSlot = 1;
                        if(scrollDirection < 0)
                        {
                            fromSlot = 1;
                            toSlot = 0;
                            offset[2] = 0;
                            offset[3] = 0;
                        }
                        else
                        {
                            offset[2] = items[0].screenBounds[0] - items[1].screenBounds[0];
                            offset[3] = items[0].screenBounds[1] - items[1].screenBounds[1];
                        }
                        Log.log(0, from + " -> " + items[from].screenBounds[0] + "," + items[from].screenBounds[1] + ","
                            + items[from].offset[0] + "," + items[from].offset[1]);
                        items[from].setOffsetFromAbsolute(items[fromSlot].screenBounds[0], items[fromSlot].screenBounds[1]);
                        Log.log(0, from + " <- " + items[from].screenBounds[0] + "," + items[from].screenBounds[1] + ","
                            + items[from].offset[0] + "," + items[from].offset[1]);
                        Log.log(0, to + " -> " + items[to].screenBounds[0] + "," + items[to].screenBounds[1] + "," + items[to].offset[0]
                            + "," + items[to].offset[1]);
                        items[to].setOffsetFromAbsolute(items[toSlot].screenBounds[0], items[toSlot].screenBounds[1]);
                        Log.log(0, to + " <- " + items[to].screenBounds[0] + "," + items[to].screenBounds[1] + "," + items[to].offset[0]
                            + "," + items[to].offset[1]);
                        Log.log(0, "MENU -- " + offset[2] + "," + offset[3]);
                        break;
                    }
                    default :
                        // Other layouts scroll the content by the least amount that brings the
                        // rectangle inside the menu: with the menu at y 100 and 200 high, an item
                        // drawn at y 280 and 40 high ends at 320, so offset[3] drops by 20.
                        if(translateX < clipX)
                        {
                            offset[2] += clipX - translateX;
                        }
                        else if(translateX + clipW > clipX + location[2])
                        {
                            offset[2] += (clipX + location[2]) - (translateX + clipW);
                        }

                        if(translateY < clipY)
                        {
                            offset[3] += clipY - translateY;
                        }
                        else if(translateY + clipH > clipY + location[3])
                        {
                            offset[3] += (clipY + location[3]) - (translateY + clipH);
                        }
                        break;
                    }
                    state[0] = 0;
                }

                if(children != null)
                {
                    for(int i = 0; i < children.length; ++i)
                    {
                        if(children[i].type == 7)
                        {
                            // Scroll indicators get the opposite offset; since their own offset
                            // applies on top of the menu's content offset, they stay put while the
                            // items move.
                            children[i].setOffset(-offset[2], -offset[3]);
                        }
                    }
                }

                // In mode 1 a second transition starts; while updateTransition reports it running,
                // [5] defers the final selection to a later update, otherwise it finishes here.
                if(attributes[0] == 1 && from != to)
                {
                    MainCanvas.startTransition(1, items[from], items[to], offset[2], offset[3]);
                    if(MainCanvas.updateTransition(attributes[1]))
                    {
                        state[5] = 1;
                    }
                }
                if(state[5] != 1)
                {
                    if(attributes[0] == 1 && from != to)
                    {
                        items[from].setActive(false);
                    }
                    items[to].setSelected(true);
                    items[to].handleEvent(4, null);
                }
            }
            return;
        }
    }

    /**
     * Marks index for commit on the next update. When it differs from the current one, the current
     * item is deselected and sent event 8 at once (and deactivated in mode 1) and [2] is set to
     * index, so the commit sees old and new as the same item and starts no transition. Layout 2
     * also sets the content offset so the chosen item shows at item 0's position.
     */
    private void selectIndex(int index)
    {
        if(state[2] != index)
        {
            if(attributes[0] == 1)
            { // with_character
                items[state[2]].setActive(false);
                if(attributes[3] == 2)
                {
                    offset[2] = items[0].screenBounds[0] - (items[index].screenBounds[0] + items[index].offset[0]);
                    offset[3] = items[0].screenBounds[1] - (items[index].screenBounds[1] + items[index].offset[1]);
                    Log.log(0, "MENU -- " + offset[2] + "," + offset[3]);
                }
            }
            items[state[2]].setSelected(false);
            items[state[2]].handleEvent(8, null);
            state[2] = index;
        }
        state[4] = index;
        changed[0] = true;
    }

    private void scrollBy(int scroll)
    {
        // In wrap mode a step more than halfway round goes the other way: with 5 items, +4 becomes
        // -1 and -4 becomes +1.
        if(attributes[2] != 0)
        {
            if(scroll > 0)
            {
                int diff = attributes[4] - scroll;
                if(diff < scroll)
                {
                    scroll = -diff;
                }
            }
            else
            {
                int diff = attributes[4] + scroll;
                if(-diff > scroll)
                {
                    scroll = diff;
                }
            }
        }

        // The step is taken modulo the item count, so a full turn does nothing; state[0] keeps the
        // signed step for the scroll check in the commit.
        int diff = scroll % attributes[4];

        if(diff == 0)
        {
            return;
        }

        int selectedIndex;
        int newIndex;

        state[0] = diff;
        // Results out of range wrap or stick at the ends: with 5 items, index 4 plus 1 gives 0
        // when wrapping and stays 4 otherwise, in which case no commit is flagged but the
        // indicators are still told.
        if((newIndex = (selectedIndex = state[2]) + diff) < 0)
        {
            if(attributes[2] != 0)
            {
                newIndex += attributes[4];
            }
            else
            {
                newIndex = 0;
            }
        }
        else if(newIndex > attributes[4] - 1)
        {
            if(attributes[2] != 0)
            {
                newIndex -= attributes[4];
            }
            else
            {
                newIndex = attributes[4] - 1;
            }
        }
        if(selectedIndex != newIndex)
        {
            state[4] = newIndex;
            changed[0] = true;
        }
        if(children != null)
        {
            for(int i = 0; i < children.length; ++i)
            {
                if(children[i].type == 7)
                {
                    children[i].handleEvent(4, null);
                }
            }
        }
    }

    /*
     * RESET_OFFSET TYPE SPECIFIC METHODS
     */

    private void handleMenuItem(int type)
    {
        // A menu item starts deselected, and also inactive when its menu is in mode 1; doing this
        // before its own children are built makes them inherit the cleared flags. The parent's
        // attributes are already loaded, because a parent reads its header before its children.
        if(type == 1)
        {
            setSelected(false);
            if(parent.attributes[0] == 1)
            {
                setActive(false);
            }
            setOffset(0, 0);
            return;
        }
    }

    private void resetOffset(int type)
    {
        // Type 6, the menu highlight, only needs an offset array so the menu can move it.
        if(type == 1)
        {
            setOffset(0, 0);
            return;
        }
    }

    /*
     * SCROLL INDICATOR TYPE SPECIFIC METHODS
     */

    private void handleScrollIndicator(int type, Object data)
    {

        // state[0] counts the update ticks left in the indicator's pressed look; 0 means idle.
        if(type == 1)
        {
            state = new int[1];
            return;
        }
        if(type == 2)
        {
            return;
        }
        if(type == 4)
        {
            if(state[0] > 0)
            {
                return;
            }
            // An idle indicator reacts only to a step in its own direction, attributes[0] 0 for
            // backward and 1 for forward, taking the pressed look for 3 updates and holding its
            // menu's updates through parent.state[1].
            if((parent.state[0] < 0 && attributes[0] == 0)
                || (parent.state[0] > 0 && attributes[0] == 1))
            {
                parent.state[1]++;
                state[0] = 3;
            }
            return;
        }
        if(type == 16)
        {
            // Each update counts down, and reaching 0 releases the menu.
            if(state[0] > 0)
            {
                --state[0];
                if(state[0] == 0)
                {
                    parent.state[1]--;
                }
            }
            return;
        }
        if(type == 32)
        {
            // Drawn only inside a menu, using attributes[1] as the idle image and attributes[2]
            // while pressed.
            if(parent.type != 4)
            {
                return;
            }
            Graphics g = (Graphics)data;
            int index = attributes[1];
            if(state[0] > 0)
            {
                index = attributes[2];
            }
            Image img = (Image) ResourceCache.get(2, index);
            MiscUtils.drawImageWithAlpha(g, img, location[0], location[1], location[4], 0, 0xff);
            return;
        }
    }

    /*
     * PROGRESS TYPE SPECIFIC METHODS
     */
    public static boolean loadComplete;

    private void handleProgress(int type, Object data)
    {
        if(type == 1)
        {
            // state: [0] steps done, [1] steps expected, [2] progress as a 16.16 fraction, [3]
            // filled width in pixels, [4] inner width.
            state = new int[5];
            return;
        }
        if(type == 2)
        {
            // loadComplete is static, so preparing any progress widget resets the shared flag.
            // Modes 0 and 1 mark every resource, passing true only for mode 0, and expect as many
            // steps as getPendingCount reports; mode 2 expects none.
            loadComplete = false;
            state[0] = 0;
            state[1] = 0;

            switch(attributes[0])
            {
            case 0 :
            case 1 :
                ResourceCache.markAll(attributes[0] == 0);
                state[1] = ResourceCache.getPendingCount();
                break;
            case 2 :
                break;
            }
            // Inner width is the width less border and padding on both sides: 120 wide with border
            // 2 and padding 3 gives 110.
            state[4] = location[2] - ((attributes[4] + attributes[5]) << 1);
            return;
        }
        if(type == 16)
        {

            // Each update before completion calls ResourceCache.flush(false) once and advances one
            // step.
            if(loadComplete)
            {
                return;
            }

            ResourceCache.flush(false);
            Log.log(0, "Loading step " + state[0] + "/" + state[1]);

            // The check uses the count before the increment, so completion comes on the update
            // after the fraction reaches 1, and with zero expected steps the first update
            // completes without dividing by zero.
            if(state[0]++ >= state[1])
            {
                loadComplete = true;
                state[2] = 0x10000;
                state[3] = state[4];
            }
            else
            {
                // Progress is steps over expected in 16.16 fixed point, and the fill is at least 1
                // pixel: after 1 of 4 steps with an inner width of 100, state[2] is 16384 and
                // state[3] is 1 + (99 * 16384 >> 16) = 25.
                state[2] = state[0] << 16;
                state[2] /= state[1];
                state[3] = 1 + (((state[4] - 1) * state[2]) >> 16);
            }
            return;
        }
        if(type == 32)
        {
            Graphics g = (Graphics)data;
            if(g == null)
            {
                return;
            }

            int prevColor = g.getColor();

            int x = screenBounds[0];
            int y = screenBounds[1];
            int width = location[2];
            int height = location[3];

            g.setColor(attributes[2]);

            // border
            if(attributes[5] == 0)
            {
                // With no padding the whole area is filled in the frame colour and the bar area is
                // inset by the border width, so the unfilled part keeps that colour.
                g.fillRect(screenBounds[0], screenBounds[1], width, height);
                int border = attributes[4];
                x += border;
                y += border;
                width -= (border << 1);
                height -= (border << 1);
            }
            else
            {
                // Otherwise the border is attributes[4] nested outlines, and the bar area is
                // further inset by attributes[5] pixels of padding on each side.
                width--;
                height--;
                for(int i = 0; i < attributes[4]; ++i)
                {
                    g.drawRect(x++, y++, width, height);
                    width -= 2;
                    height -= 2;
                }
                height++;
                for(int i = 0; i < attributes[5]; ++i)
                {
                    x++;
                    y++;
                    width -= 2;
                    height -= 2;
                }
            }

            // A flat bar is state[3] wide; a gradient bar is drawn at full inner width but clipped
            // to state[3], so it is uncovered rather than stretched as progress grows, and the
            // clip is then set back to the widget's rectangle.
            if(attributes[1] == 0)
            {
                g.setColor(attributes[3]);
                g.fillRect(x, y, state[3], height);
            }
            else
            {
                g.setClip(x, y, state[3], height);
                MiscUtils.drawGradient(g, x, y, width, height, attributes[3], attributes[2], 0);
                g.setClip(screenBounds[0], screenBounds[1], location[2], location[3]);
            }

            g.setColor(prevColor);
            return;
        }
    }

    /*
     * MODEL TYPE SPECIFIC METHODS
     */
    private void handleModel(int type, Object data)
    {

        if(type == 1)
        {
            // Four ints serve as the output buffer for Sprite.getPointFor when painting.
            state = new int[4];
            return;
        }
        if(type == 2)
        {
            return;
        }
        if(type == 16)
        {
            return;
        }
        if(type == 32)
        {
            Graphics g = (Graphics)data;
            Sprite sprite = Engine.getSprite(attributes[0]);

            // The sprite named by attributes[0] is set to frame attributes[1]; when attributes[2]
            // is not -1 it is passed to drawFrame at the top-left, otherwise a non -1
            // attributes[3] fetches a point into state that is subtracted from the top-left before
            // moveTo.
            Sprite.prepare(g);
            sprite.setFrame(attributes[1]);
            if(attributes[2] != -1)
            {
                sprite.drawFrame(attributes[2], screenBounds[0], screenBounds[1], 0);
            }
            else
            {
                if(attributes[3] != -1)
                {
                    sprite.getPointFor(state, attributes[3], 0, 0, 0);
                    sprite.moveTo(attributes[3], screenBounds[0] - state[0], screenBounds[1] - state[1], 0);
                }
            }
            return;
        }
    }
}
