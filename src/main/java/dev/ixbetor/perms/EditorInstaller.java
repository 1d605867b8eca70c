/*
 * Copies the HTML editor bundled on the classpath into the editor subfolder of a given config
 * directory, writes a README beside it, and can copy the installed file elsewhere. install reads
 * the whole resource, skips writing when a file of the same byte length already exists, and logs
 * any failure instead of throwing. copyTo reads the file that install wrote, so it only works
 * after a successful install.
 */
package dev.ixbetor.perms;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Разворачивает встроенный офлайн-редактор прав (yurussperms-editor.html) в
 * config/yurussperms/editor/. Открывается двойным кликом.
 */
public final class EditorInstaller {

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");

    private static final String RESOURCE = "/editor/yurussperms-editor.html";

    public static final String FILE_NAME = "yurussperms-editor.html";

    private EditorInstaller() {
    }

    public static Path editorPath(Path configDir) {
        return configDir.resolve("editor").resolve(FILE_NAME);
    }

    /**
     * Копирует редактор из jar, если файла нет или его размер отличается от версии в jar.
     */
    public static void install(Path configDir) {
        Path target = editorPath(configDir);
        try (InputStream in = EditorInstaller.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LOG.error("[IxbetorPerms] Ресурс редактора не найден в jar — {}", RESOURCE);
                return;
            }
            byte[] bundled = in.readAllBytes();
            // Only the length is compared, so an existing file with the same number of bytes is
            // left as is whatever its contents. In that case the README is not rewritten either.
            if (Files.exists(target) && Files.size(target) == bundled.length) {
                return;
            }
            Files.createDirectories(target.getParent());
            Files.write(target, bundled);
            Files.writeString(target.getParent().resolve("README.txt"),
                    "Открой " + FILE_NAME + " двойным кликом — он работает офлайн.\n"
                            + "Импортируй снапшот: /perms export snapshot, затем перетащи файл\n"
                            + "config/yurussperms/export/snapshot.json на страницу.\n",
                    StandardCharsets.UTF_8);
            LOG.info("[IxbetorPerms] Сайт-редактор установлен: {}", target.toAbsolutePath());
        } catch (Exception e) {
            LOG.error("[IxbetorPerms] Не удалось установить сайт-редактор", e);
        }
    }

    /** Копирует установленный редактор в указанный путь. */
    public static void copyTo(Path configDir, Path destination) throws Exception {
        Files.createDirectories(destination.getParent());
        // An existing destination is overwritten. If the editor was never installed, the copy
        // throws to the caller.
        Files.copy(editorPath(configDir), destination, StandardCopyOption.REPLACE_EXISTING);
    }
}
