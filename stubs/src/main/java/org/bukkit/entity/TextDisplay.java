// Stand-in for the Bukkit/Paper API (not the real product): a display showing text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;

public class TextDisplay extends Display {
    /** How lines of text line up. */
    public enum TextAlignment { CENTER }

    private Component text = Component.empty();
    private boolean shadowed;
    private boolean seeThrough;
    /**
     * This stub's enum has only CENTER, while Bukkit also offers LEFT and RIGHT.
     */
    private TextAlignment alignment = TextAlignment.CENTER;

    public TextDisplay(Location location) {
        super(location);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    public void setSeeThrough(boolean seeThrough) {
        this.seeThrough = seeThrough;
    }

    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    @Override
    protected String shows() {
        String plain = PlainTextComponentSerializer.plainText().serialize(text).replace("\n", "\\n");
        return " text=\"" + plain + "\"";
    }
}
