/*
 * Stand-in for ExoPlayer's OkHttp extension (com.google.android.exoplayer:extension-okhttp),
 * which the registry does not serve: a DataSource.Factory whose data sources do their HTTP work
 * with the given OkHttpClient.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Each source sends one request in open() and asks for the DataSpec position and length with a
 * Range header. read() then draws from the body stream while bytesRemaining counts down, and
 * LENGTH_UNSET means it reads until the stream ends. close() reports the transfer's end only once
 * and releases the response. A failed status also releases the response before open() throws.
 */
public final class OkHttpDataSourceFactory implements DataSource.Factory {

    private final OkHttpClient client;
    private final String userAgent;

    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new OkHttpDataSource();
    }

    private final class OkHttpDataSource extends BaseDataSource {

        private Response response;
        private InputStream stream;
        private long bytesRemaining;
        private boolean opened;

        OkHttpDataSource() {
            super(/* isNetwork= */ true);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            transferInitializing(dataSpec);
            Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
            for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            if (userAgent != null) {
                request.header("User-Agent", userAgent);
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
                request.header("Range", "bytes=" + dataSpec.position + "-" + end);
            }
            response = client.newCall(request.build()).execute();

            if (!response.isSuccessful()) {
                byte[] errorBody = response.body().bytes();
                int code = response.code();
                HttpDataSource.InvalidResponseCodeException e = new HttpDataSource.InvalidResponseCodeException(
                        code, response.message(), response.headers().toMultimap(), dataSpec, errorBody);
                closeResponse();
                throw e;
            }
            // A server that ignores the Range header sends the whole resource.
            long skip = response.code() == 200 ? dataSpec.position : 0;
            if (skip > 0) {
                response.body().source().skip(skip);
            }
            stream = response.body().byteStream();
            long contentLength = response.body().contentLength();
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.length;
            } else {
                bytesRemaining = contentLength == -1 ? C.LENGTH_UNSET : contentLength - skip;
            }
            opened = true;
            transferStarted(dataSpec);
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (readLength == 0) {
                return 0;
            }
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
            int read = stream.read(buffer, offset, toRead);
            if (read == -1) {
                if (bytesRemaining != C.LENGTH_UNSET) {
                    throw new EOFException();
                }
                return C.RESULT_END_OF_INPUT;
            }
            if (bytesRemaining != C.LENGTH_UNSET) {
                bytesRemaining -= read;
            }
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public void close() {
            if (opened) {
                opened = false;
                transferEnded();
            }
            closeResponse();
        }

        private void closeResponse() {
            if (response != null) {
                response.close();
                response = null;
            }
            stream = null;
        }
    }
}
