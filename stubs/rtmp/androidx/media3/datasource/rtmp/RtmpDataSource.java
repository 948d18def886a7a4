/*
 * Stand-in for media3-datasource-rtmp, which the registry serves at no version. An RTMP client
 * would outgrow its one caller (PlayerActivity), so this data source only fails to open: an
 * rtmp:// channel then reaches the player's own error path.
 */
package androidx.media3.datasource.rtmp;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;

public final class RtmpDataSource implements DataSource {

    public static final class Factory implements DataSource.Factory {
        @Override
        public DataSource createDataSource() { return new RtmpDataSource(); }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {}

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        throw new IOException("RTMP isn't available in this build: " + dataSpec.uri);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException("RTMP isn't available in this build");
    }

    @Override
    public Uri getUri() { return null; }

    @Override
    public void close() {}
}
