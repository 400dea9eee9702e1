/*
 * Stand-in for Cumulus' simple form: a title, content text, buttons (with an optional image) and
 * the handler a valid response (a clicked button) goes to.
 */
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

/**
 * A record here, while Cumulus' SimpleForm is an interface whose builder also takes closed and
 * invalid result handlers.
 */
public record SimpleForm(String title, String content, List<Button> buttons, Consumer<SimpleFormResponse> validResultHandler)
        implements Form {
    public record Button(String text, FormImage image) {}

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<Button> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler = r -> { };

        public Builder title(String value) { title = value; return this; }

        public Builder content(String value) { content = value; return this; }

        public Builder button(String text) { buttons.add(new Button(text, null)); return this; }

        public Builder button(String text, FormImage.Type type, String data) {
            buttons.add(new Button(text, new FormImage(type, data)));
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> value) { handler = value; return this; }

        public SimpleForm build() { return new SimpleForm(title, content, List.copyOf(buttons), handler); }
    }
}
