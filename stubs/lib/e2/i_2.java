// Stand-in for Firebase's options (com.google.firebase.FirebaseOptions), only the member this app reads: the app id.
package e2;

public final class i_2 {
    public final String b;

    public i_2(String applicationId, String apiKey, String databaseUrl, String trackingId, String senderId, String storageBucket, String projectId) {
        this.b = applicationId;
    }
}
