/*
 * Helper for the Azurite stand-in of Azure Blob storage: creates the container that the extension
 * uploads replays into (Azurite refuses unsigned requests), at https://<account>.blob.<suffix>.
 *
 * java stubs.AzureContainer <account> <key> <endpoint suffix> <container>
 */
package stubs;

import com.microsoft.azure.storage.blob.PipelineOptions;
import com.microsoft.azure.storage.blob.ServiceURL;
import com.microsoft.azure.storage.blob.SharedKeyCredentials;
import com.microsoft.azure.storage.blob.StorageURL;

import java.net.URL;

public class AzureContainer {

    public static void main(String[] args) throws Exception {
        SharedKeyCredentials credentials = new SharedKeyCredentials(args[0], args[1]);
        URL url = new URL(String.format("https://%s.blob.%s", args[0], args[2]));
        new ServiceURL(url, StorageURL.createPipeline(credentials, new PipelineOptions()))
                .createContainerURL(args[3]).create(null, null, null).blockingGet();
        System.out.println("container " + args[3] + " created at " + url);
        System.exit(0);
    }
}
