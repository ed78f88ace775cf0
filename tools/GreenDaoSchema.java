/*
 * Builds a greenDAO schema in code and adds three entities, each with an id key and typed columns.
 * It then hands the schema to DaoGenerator, which writes the Java sources. Only what the schema
 * holds when generateAll is called gets written.
 */
import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

import java.io.File;

/**
 * Writes the greenDAO entities and DAOs of GreenDao.Model (User, FileInfo, UploadStatus) into the
 * folder given as the first argument. Run by the build before compiling.
 */
public class GreenDaoSchema {
    public static void main(String[] args) throws Exception {
        // The 1 becomes the SCHEMA_VERSION of the generated DaoMaster, and the second argument is
        // the package of every generated class.
        Schema schema = new Schema(1, "com.pelterel.cloudstorage.GreenDao.Model");

        Entity user = schema.addEntity("User");
        user.addIdProperty();
        user.addStringProperty("deviceId");
        user.addStringProperty("accessToken");
        user.addStringProperty("refreshToken");
        user.addStringProperty("msisdn");
        user.addStringProperty("lang");
        user.addStringProperty("subscriptionPlan");
        user.addStringProperty("deActivatedPlan");

        Entity fileInfo = schema.addEntity("FileInfo");
        fileInfo.addIdProperty();
        // notNull makes greenDAO generate a primitive field and a NOT NULL column; the other
        // properties stay boxed and nullable.
        fileInfo.addLongProperty("downloadRef").notNull();
        fileInfo.addStringProperty("fileId");
        fileInfo.addStringProperty("filename");
        fileInfo.addStringProperty("filePath");
        fileInfo.addStringProperty("fileUri");
        fileInfo.addBooleanProperty("isDownloading").notNull();

        Entity uploadStatus = schema.addEntity("UploadStatus");
        uploadStatus.addIdProperty();
        uploadStatus.addStringProperty("uploadId");
        uploadStatus.addStringProperty("filename");
        uploadStatus.addStringProperty("fileType");
        uploadStatus.addIntProperty("percentage").notNull();
        uploadStatus.addBooleanProperty("uploading").notNull();
        uploadStatus.addBooleanProperty("finishUpload").notNull();
        uploadStatus.addBooleanProperty("uploadFail").notNull();

        // DaoGenerator rejects an output folder that does not exist, so mkdirs runs first; a
        // missing first argument throws before anything is written.
        File out = new File(args[0]);
        out.mkdirs();
        new DaoGenerator().generateAll(schema, out.getPath());
    }
}
