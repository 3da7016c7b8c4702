/*
 * Keeps session recordings and gets them into whichever replay storage is set up. When a recording
 * finishes, the code can leave a `.map` marker that links the raw recording to a session uuid, or
 * rename the recording to `<uuid>.replay`. Later, handle scans the recording directory for
 * leftover `.gz`, `.map` and `.replay` files and gzips any that are not yet compressed. It then
 * uploads each file through the backend named by `ReplayStorage.get().getType()` and, on success,
 * deletes the local archive. All file names are built from the shared extension constants, so the
 * scanner finds exactly what the writers produce.
 */
package org.apache.guacamole.auth.jumpserver.session;

import com.aliyun.oss.OSSClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.S3ClientOptions;
import com.google.inject.Inject;
import com.microsoft.azure.storage.blob.BlockBlobURL;
import com.microsoft.azure.storage.blob.ContainerURL;
import com.microsoft.azure.storage.blob.PipelineOptions;
import com.microsoft.azure.storage.blob.ServiceURL;
import com.microsoft.azure.storage.blob.SharedKeyCredentials;
import com.microsoft.azure.storage.blob.StorageURL;
import com.microsoft.rest.v2.http.HttpPipeline;

import io.reactivex.Flowable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.JumpserverEnvironment;
import org.apache.guacamole.auth.jumpserver.api.JumpserverService;
import org.apache.guacamole.auth.jumpserver.register.ReplayStorage;
import org.apache.guacamole.auth.jumpserver.utils.HttpClientUtil;
import org.apache.guacamole.auth.jumpserver.utils.ReturnHolder;
import org.apache.guacamole.auth.jumpserver.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordService {

    private final static Logger logger = LoggerFactory.getLogger(RecordService.class);

    /**
     * Joins a recording name and a session uuid in marker file names, e.g. `rec1-to-abc.map`;
     * listFiles splits on it to recover both parts.
     */
    private final static String MAP_SEPARATOR = "-to-";

    private final static String MAP_EXTENSION = ".map";

    private final static String GZ_EXTENSION = ".gz";

    private final static String REPLAY_EXTENSION = ".replay";

    /**
     * Source of the recording directory scanned by listFiles and of the replay URL used by
     * uploadServer.
     */
    @Inject
    private JumpserverEnvironment environment;

    /**
     * Told about each successful upload; its answer becomes uploadFile's result.
     */
    @Inject
    private JumpserverService jumpserverService;

    public void handle() {
        // 启动一个独立的线程,不影响主线程运行
        new Thread(() -> {
            // The scan runs on the background thread, so startup is not delayed by directory
            // listing either.
            Set<ReUploadFile> files = listFiles();

            // 重传所有文件
            files.forEach(file -> {
                // Each file has its own try, so one failed file is logged and the loop moves on to
                // the rest.
                try {
                    logger.info("重传: " + file.getName());

                    // 生成Session
                    JumpserverSession session = new JumpserverSession();
                    session.setUuid(file.getUuid());
                    session.setType(JumpserverSession.Type.UPLOAD);
                    // The date directory name becomes the first segment of the cloud object key
                    // built by the upload methods.
                    session.putOther("recording-date", file.getDate());

                    File gz = null;
                    // 判断是否是压缩文件
                    if (file.getName().endsWith(GZ_EXTENSION)) {
                        // listFiles always gives a full path as the third value, so the name here
                        // is used directly as a path.
                        gz = new File(file.getName());
                    } else if (file.getName().endsWith(REPLAY_EXTENSION)) {
                        // Returns an existing `<uuid>.gz` if one is already beside it, so a
                        // `.replay` and `.gz` pair for the same uuid is not compressed twice.
                        gz = compressReplayFile(new File(file.getName()));
                    } else {
                        // Only entries from `.map` markers reach this branch; their name is the
                        // raw recording path.
                        File source = new File(file.getName());
                        // 如果是录像原始文件,需要压缩一下
                        if (source.exists()) {
                            gz = compress(source, session);
                        } else {
                            logger.warn("录像文件不存在: " + file.getName());
                        }
                    }
                    if (gz == null) {
                        logger.warn("压缩文件不存在: " + file.getName());
                        // Inside forEach, return only skips this file; the following files are
                        // still processed.
                        return;
                    }

                    ReplayStorage replayStorage = ReplayStorage.get();
                    // Blocks this thread until the storage type has been set, polling once a
                    // second with no time limit; an interrupted sleep is logged and the wait
                    // continues.
                    while (replayStorage.getType() == null) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            logger.error("重传Sleep出错, " + e.getMessage(), e);
                        }
                    }

                    // The archive is deleted only when upload and session update both succeed, so
                    // a failed file stays on disk for the next scan.
                    if (uploadFile(session, gz)) {
                        deleteFile(gz);
                        logger.info("重传成功: " + file.getName());
                    }
                } catch (Exception e) {
                    logger.error("重传录像时出错, " + e.getMessage(), e);
                }
            });
        }).start();
    }

    void createMapFile(String uuid, String recordPath, String recordName) {
        try {
            // Plain concatenation, so recordPath must end with a separator; renameRecordFile and
            // compress build the same path to find this marker again.
            File map = new File(recordPath + recordName + MAP_SEPARATOR + uuid + MAP_EXTENSION);
            // createNewFile returns false when the marker already exists, which is only logged as
            // a warning.
            if (map.createNewFile()) {
                logger.info("录像Session关联文件创建成功: " + map.getAbsolutePath());
            } else {
                logger.warn("录像Session关联文件创建失败: " + recordName);
            }
        } catch (IOException e) {
            logger.error("录像Session关联文件创建失败: " + recordName, e);
        }
    }

    File renameRecordFile(String recordPath, String recordName, String uuid) {
        File originReplayFile = new File(recordPath, recordName);
        File replayFile = new File(recordPath, uuid + REPLAY_EXTENSION);

        // On failure the map marker is kept, so the raw recording can still be found and uploaded
        // by a later scan.
        if (!originReplayFile.renameTo(replayFile)) {
            logger.error("重命名会话录像文件名失败: {} to {} ", recordName, replayFile.getName());
            return null;
        }

        File mapFile = new File(recordPath + recordName + MAP_SEPARATOR + uuid + MAP_EXTENSION);
        deleteFile(mapFile);

        return replayFile;
    }

    /**
     * Produces `<uuid>.gz` next to the source, e.g. `/rec/2024xxxx/rec1` with uuid `abc` gives
     * `/rec/2024xxxx/abc.gz`.
     */
    File compress(File file, JumpserverSession session) {
        String name = session.getUuid() + GZ_EXTENSION;
        String path = file.getParent() + File.separator + name;
        logger.info("compress to " + path);
        File old = new File(path);
        // An existing archive is returned as it is, assuming an earlier run finished it.
        if (old.exists()) {
            return old;
        }
        try (FileInputStream fis = new FileInputStream(file);
             FileOutputStream fos = new FileOutputStream(path)) {
            compress(fis, fos);

            // Streams are closed before the source is deleted below so the file is no longer held
            // open; the later automatic close is then a no-op.
            fis.close();
            fos.flush();
            fos.close();

            // 压缩完成后删除旧文件和map文件
            deleteFile(file);
            // Matches createMapFile's name when recordPath plus recordName equals the source's
            // absolute path.
            File mapFile = new File(file.getAbsolutePath() + MAP_SEPARATOR + session.getUuid() + MAP_EXTENSION);
            deleteFile(mapFile);

        } catch (Exception e) {
            logger.error("压缩文件失败: " + file.getAbsolutePath());
            // 删除不完整的压缩文件
            new File(path).delete();
            return null;
        }

        return new File(path);
    }

    File compressReplayFile(File file) {
        // `abc.replay` gives uuid `abc` and the output `abc.gz` in the same directory; replace
        // removes every occurrence of the extension.
        String uuid = file.getName().replace(REPLAY_EXTENSION, "");
        String path = file.getParent() + File.separator + uuid + GZ_EXTENSION;
        logger.info("compress to " + path);

        File old = new File(path);
        if (old.exists()) {
            return old;
        }
        try (FileInputStream fis = new FileInputStream(file);
             FileOutputStream fos = new FileOutputStream(path)) {
            compress(fis, fos);

            fis.close();
            fos.flush();
            fos.close();

            // 压缩完成后删除旧文件
            deleteFile(file);
        } catch (Exception e) {
            logger.error("压缩文件失败: " + file.getAbsolutePath());
            // 删除不完整的压缩文件
            new File(path).delete();
            return null;
        }

        return new File(path);
    }

    void deleteFile(File file) {
        // Never throws; a missing file also ends up in this warning.
        if (!file.delete()) {
            logger.warn("文件: " + file.getAbsolutePath() + "删除失败");
        }
    }

    boolean uploadFile(JumpserverSession session, File file) {
        ReplayStorage replayStorage = ReplayStorage.get();
        logger.info("上传录像: " + file.getAbsolutePath() + ", 上传方式: " + replayStorage.getType());

        // 存储类型为 "null" 时不上传
        if ("null".equals(replayStorage.getType())) {
            return true;
        }

        try {
            // A real null type is not matched above and makes the switch throw, which the catch
            // below turns into false.
            switch (replayStorage.getType()) {
                case "oss":
                    uploadOSS(session, file);
                    break;
                case "s3":
                    uploadS3(session, file);
                    break;
                case "swift":
                    uploadSwift(session, file);
                    break;
                case "azure":
                    uploadAzure(session, file);
                    break;
                // Any type not listed, including an empty one, falls back to uploading to the
                // server.
                default:
                    uploadServer(session, file);
                    break;
            }
            logger.info("上传录像成功: " + file.getAbsolutePath());
            // A successful upload still yields false if the session update fails, which keeps the
            // archive for a retry.
            return jumpserverService.updateSession(session);
        } catch (Exception e) {
            logger.error("上传录像失败:" + file.getAbsolutePath(), e);
        }
        return false;
    }

    private void uploadAzure(JumpserverSession session, File file) throws IOException, InvalidKeyException {
        ReplayStorage azureStorage = ReplayStorage.get();

        try {
            SharedKeyCredentials credential =
                    new SharedKeyCredentials(
                            azureStorage.getAccountName(),
                            azureStorage.getAccountKey());

            HttpPipeline pipeline = StorageURL.createPipeline(credential, new PipelineOptions());

            URL u = new URL(String.format("https://%s.blob.%s", azureStorage.getAccountName(), azureStorage.getEndpointSuffix()));
            ServiceURL serviceURL = new ServiceURL(u, pipeline);

            ContainerURL containerURL = serviceURL.createContainerURL(azureStorage.getContainerName());
            // Object key `<recording-date>/<uuid>.replay.gz`; the OSS, S3 and Swift uploads use
            // the same layout.
            String obj = session.getOther("recording-date") + "/" + session.getUuid() + REPLAY_EXTENSION + GZ_EXTENSION;
            BlockBlobURL blobURL = containerURL.createBlockBlobURL(obj);

            // The whole archive is read into memory and sent as one buffer.
            byte[] data = Files.readAllBytes(file.toPath());
            // blockingGet waits for the upload to finish so errors surface here rather than on
            // another thread.
            blobURL.upload(Flowable.just(ByteBuffer.wrap(data)), data.length, null, null, null, null).blockingGet();

            logger.info("上传录像成功(Azure):" + obj);
        } catch (Exception e) {
            logger.error("上传录像失败(Azure): " + azureStorage, e);
            // Rethrown after logging so uploadFile sees the failure and returns false.
            throw e;
        }
    }

    private void uploadOSS(JumpserverSession session, File file) {
        ReplayStorage ossStorage = ReplayStorage.get();
        try {
            OSSClient ossClient = new OSSClient(
                    ossStorage.getEndpoint(),
                    ossStorage.getAccessKey(),
                    ossStorage.getSecretKey());

            String obj = session.getOther("recording-date") + "/" + session.getUuid() + REPLAY_EXTENSION + GZ_EXTENSION;
            try {
                ossClient.putObject(ossStorage.getBucket(), obj, file);
            } finally {
                // The client is shut down whether or not putObject throws.
                ossClient.shutdown();
            }

            logger.info("上传录像成功(AliYun):" + obj);
        } catch (Exception e) {
            logger.error("上传录像失败(AliYun): " + ossStorage, e);
            throw e;
        }
    }

    private void uploadS3(JumpserverSession session, File file) {
        ReplayStorage s3Storage = ReplayStorage.get();
        try {
            BasicAWSCredentials awsCredentials =
                    new BasicAWSCredentials(s3Storage.getAccessKey(), s3Storage.getSecretKey());
            AmazonS3Client amazonS3Client = new AmazonS3Client(awsCredentials);

            // The region is set only when one is configured; otherwise the client keeps its
            // default.
            if (StringUtil.isNotBlank(s3Storage.getRegion())) {
                amazonS3Client.setRegion(Region.getRegion(Regions.fromName(s3Storage.getRegion())));
            }
            // The endpoint is set after the region, so a configured endpoint decides where
            // requests go.
            amazonS3Client.setEndpoint(s3Storage.getEndpoint());
            // Path-style access puts the bucket in the URL path rather than the host name.
            amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

            String obj = session.getOther("recording-date") + "/" + session.getUuid() + REPLAY_EXTENSION + GZ_EXTENSION;
            try {
                amazonS3Client.putObject(s3Storage.getBucket(), obj, file);
            } finally {
                amazonS3Client.shutdown();
            }

            logger.info("上传录像成功(S3):" + obj);
        } catch (Exception e) {
            logger.error("上传录像失败(S3): " + s3Storage, e);
            throw e;
        }
    }

    private void uploadSwift(JumpserverSession session, File file) {
        ReplayStorage swiftStorage = ReplayStorage.get();
        try {
            BasicAWSCredentials awsCredentials =
                    new BasicAWSCredentials(swiftStorage.getAccessKey(), swiftStorage.getSecretKey());

            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setSignerOverride(swiftStorage.getSigner());
            // Protocol.valueOf needs the exact enum constant name such as HTTPS; any other value
            // throws, and the upload fails.
            clientConfiguration.setProtocol(Protocol.valueOf(swiftStorage.getProtocol()));
            AmazonS3 amazonS3Client = AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                    .withClientConfiguration(clientConfiguration)
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(swiftStorage.getEndpoint(), swiftStorage.getRegion()))
                    .withPathStyleAccessEnabled(true)
                    .build();

            String obj = session.getOther("recording-date") + "/" + session.getUuid() + REPLAY_EXTENSION + GZ_EXTENSION;
            try {
                amazonS3Client.putObject(swiftStorage.getBucket(), obj, file);
            } finally {
                amazonS3Client.shutdown();
            }

            logger.info("上传录像成功(swift):" + obj);
        } catch (Exception e) {
            logger.error("上传录像失败(swift): " + swiftStorage, e);
            throw e;
        }
    }

    private void uploadServer(JumpserverSession session, File file) throws GuacamoleException {
        String url = environment.getTerminalSessionReplayUrl(session.getUuid());
        List<File> fileList = new ArrayList<>();
        fileList.add(file);
        // The archive is sent as a single-element file list to the session's replay URL with
        // signed request settings.
        ReturnHolder returnHolder = HttpClientUtil.upload(url, fileList, HttpClientUtil.getSignConfig());

        logger.info(returnHolder.toString());

        // Only status 201 counts as success; any other code throws so uploadFile returns false.
        if (returnHolder.getCode() == 201) {
            logger.info("上传录像成功");
        } else {
            logger.error("上传录像失败: " + returnHolder);
            throw new GuacamoleException("上传录像失败: " + returnHolder);
        }
    }

    // 扫描待重传文件列表
    private Set<ReUploadFile> listFiles() {
        logger.info("开始扫重传录像");
        // Layout expected: one subdirectory per date under the recording path, each holding
        // recordings, markers and archives.
        File recordDir = new File(environment.getRecordPath());
        logger.info("扫描: " + recordDir.getName());

        Set<ReUploadFile> result = new HashSet<>();

        if (recordDir.isDirectory()) {
            // Any entry whose name has exactly 10 characters is treated as a date directory.
            FilenameFilter filter = (dir, name) -> name.length() == 10;
            File[] dateDirs = recordDir.listFiles(filter);

            // listFiles returns null when the directory can't be read, so both null and empty are
            // skipped.
            if (dateDirs != null && dateDirs.length > 0) {
                for (File dateDir : dateDirs) {
                    logger.info("扫描: " + dateDir.getName());

                    // *.gz 压缩文件
                    FilenameFilter gzFilter = (d, n) -> n.endsWith(GZ_EXTENSION);
                    File[] gzFiles = dateDir.listFiles(gzFilter);
                    if (gzFiles != null && gzFiles.length > 0) {
                        for (File file : gzFiles) {
                            // The uuid is the archive name without `.gz`, e.g. `abc.gz` gives
                            // `abc`.
                            String uuid = file.getName().replace(GZ_EXTENSION, "");
                            result.add(new ReUploadFile(uuid, dateDir.getName(), file.getAbsolutePath()));
                        }
                    }

                    // *.map 关联文件
                    FilenameFilter mapFilter = (d, n) -> n.endsWith(MAP_EXTENSION);
                    File[] mapFiles = dateDir.listFiles(mapFilter);
                    if (mapFiles != null && mapFiles.length > 0) {
                        for (File file : mapFiles) {
                            // `rec1-to-abc.map` gives `rec1` as the recording name and `abc` as
                            // the session uuid.
                            String[] array = file.getName().replace(MAP_EXTENSION, "").split(MAP_SEPARATOR);
                            String name = file.getParent() + File.separator + array[0];
                            String uuid = array[1];
                            File record = new File(name);
                            // Markers whose recording is gone are skipped; if it was already
                            // compressed, the `.gz` pass covers it.
                            if (record.exists()) {
                                result.add(new ReUploadFile(uuid, dateDir.getName(), name));
                            }
                        }
                    }

                    // *.replay 原始录像文件
                    FilenameFilter replayFilter = (d, n) -> n.endsWith(REPLAY_EXTENSION);
                    File[] replayFiles = dateDir.listFiles(replayFilter);
                    if (replayFiles != null && replayFiles.length > 0) {
                        for (File file : replayFiles) {
                            // `abc.replay` yields uuid `abc` and the full path of the file.
                            String uuid = file.getName().replace(REPLAY_EXTENSION, "");
                            String name = file.getAbsolutePath();
                            result.add(new ReUploadFile(uuid, dateDir.getName(), name));
                        }
                    }
                }
            }
        }
        result.forEach(file -> logger.info("待重传文件: " + file));
        return result;
    }

    /**
     * Wraps the output in gzip and copies the input through in 1024-byte chunks until read returns
     * -1.
     */
    private void compress(InputStream is, OutputStream os) throws Exception {

        GZIPOutputStream gos = new GZIPOutputStream(os);

        byte[] data = new byte[1024];
        int count;
        while ((count = is.read(data, 0, data.length)) != -1) {
            gos.write(data, 0, count);
        }
        // finish writes the gzip trailer; closing the gzip stream also closes the wrapped output
        // stream.
        gos.finish();
        gos.flush();
        gos.close();
    }

}
