// Stand-in for Treessence's file tree (not on Maven Central): a Timber tree writing rotating files through java.util.logging.
package fr.bipi.tressence.file;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import fr.bipi.tressence.common.formatter.LogcatFormatter;
import timber.log.Timber;

public class FileLoggerTree extends Timber.Tree {
    private final FileHandler handler;
    private final String path;
    private final int minPriority;
    private volatile LogcatFormatter formatter = LogcatFormatter.INSTANCE;

    private FileLoggerTree(FileHandler handler, String path, int minPriority) {
        this.handler = handler;
        this.path = path;
        this.minPriority = minPriority;
    }

    public void setFormatter(LogcatFormatter formatter) {
        this.formatter = formatter;
    }

    /** The name of rotation file i: the %g in the pattern replaced by i, or ".i" appended. */
    public String getFileName(int i) {
        return path.contains("%g") ? path.replace("%g", Integer.toString(i)) : path + "." + i;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= minPriority;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        handler.publish(new LogRecord(Level.ALL, formatter.format(priority, tag, message)));
        handler.flush();
    }

    public static class Builder {
        private String dir = "";
        private String fileName = "log";
        private int minPriority = android.util.Log.INFO;
        private int sizeLimit = 1048576;
        private int fileLimit = 3;
        private boolean append = true;

        public Builder withDirName(String dir) {
            this.dir = dir;
            return this;
        }

        public Builder withFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder withMinPriority(int priority) {
            this.minPriority = priority;
            return this;
        }

        public Builder withSizeLimit(int bytes) {
            this.sizeLimit = bytes;
            return this;
        }

        public Builder withFileLimit(int files) {
            this.fileLimit = files;
            return this;
        }

        public Builder appendToFile(boolean append) {
            this.append = append;
            return this;
        }

        public FileLoggerTree build() throws IOException {
            File dirFile = new File(dir);
            if (!dirFile.isDirectory() && !dirFile.mkdirs()) {
                throw new IOException("Cannot create " + dirFile);
            }
            String path = new File(dirFile, fileName).getPath();
            FileHandler handler = new FileHandler(path, sizeLimit, fileLimit, append);
            handler.setLevel(Level.ALL);
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return record.getMessage();
                }
            });
            return new FileLoggerTree(handler, path, minPriority);
        }
    }
}
