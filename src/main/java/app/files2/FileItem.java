/*
 * Holds one file along with its display extension, title, subtitle and priority, which are set
 * after construction through setters. Identity rests only on the file's absolute path: equals and
 * hashCode both use it, so items can act as set or map keys while the display fields change.
 */
package app.files2;

import java.io.File;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class FileItem {
    private final File file;
    private String extension;
    private String title;
    private String subtitle;
    private int priority;

    public FileItem(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
    }

    public final String getExtension() {
        return this.extension;
    }

    public final File getFile() {
        return this.file;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    @Override
    public boolean equals(Object equals) {
        if (!(equals instanceof FileItem)) {
            return false;
        }
        // Two items with different titles or priorities but the same absolute path are equal, and
        // a null argument fails the instanceof test above.
        return Intrinsics.areEqual(((FileItem) equals).file.getAbsolutePath(), this.file.getAbsolutePath());
    }

    public final void setExtension(String extension) {
        String upperCase;
        if (extension == null) {
            upperCase = null;
        } else {
            Locale locale = Locale.ENGLISH;
            Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");

            // ENGLISH keeps the case mapping independent of the device locale, so "avi" becomes
            // "AVI" even where the default locale would map i to a dotted capital.
            upperCase = extension.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "(this as java.lang.String).toUpperCase(locale)");
        }
        this.extension = upperCase;
    }

    public final void setPriority(int i) {
        this.priority = i;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    @Override
    public int hashCode() {
        // Uses the same path as equals, so the two stay consistent.
        return this.file.getAbsolutePath().hashCode();
    }

    public final void setSubtitle(String str) {
        this.subtitle = str;
    }

    @Override
    public String toString() {
        return "FileItem(file=" + this.file + ")";
    }
}
