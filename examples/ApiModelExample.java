// The API model classes (de.qualelin.docsrv_api.model) as a library: a PublicKeyResponse with its
// PublicKeyVerification written to JSON with Jackson and read back. See README.md for how to run it.
import com.fasterxml.jackson.databind.ObjectMapper;
import de.qualelin.docsrv_api.model.PublicKeyResponse;
import de.qualelin.docsrv_api.model.PublicKeyVerification;

/**
 * Everything runs in main and sends its output to standard output, so the example needs nothing
 * but the model classes and Jackson on the classpath.
 */
public class ApiModelExample {
    public static void main(String[] args) throws Exception {
        // Each setter returns the object it is called on, so the response and its nested
        // verification are built in one expression; the key text is sample data.
        PublicKeyResponse key = new PublicKeyResponse()
            .publicKey("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE")
            .verboseName("DocServer 127.0.0.1:8080")
            .signingDoctagInstance("127.0.0.1:8080")
            .verification(new PublicKeyVerification().isAddressVerified(true).signedByParty("Jane Doe"));
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(key);
        System.out.println(json);
        // The object read back is a new instance, so true here depends on equals comparing the
        // models' values rather than their identity.
        System.out.println(mapper.readValue(json, PublicKeyResponse.class).equals(key));
    }
}
