/*
 * Fetches one VSOM host's cameras and servers and returns them, or an error text, in a
 * serializable VsomNodeResult. Each call opens a fresh VsomServices with the server's host, user,
 * password and domain, so nothing is kept between calls.
 */
package com.melritix.lanet.commons.core.vsom;

import com.melritix.lanet.commons.core.vsom.support.Vsm7ApiPojos;
import com.melritix.lanet.commons.core.vsom.support.VsomServices;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomRestServiceImpl implements VsomRestService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only UnsupportedEncodingException is caught; any unchecked failure from VsomServices
     * propagates to the caller.
     */
    @Override
    public VsomNodeResult getDevices(VsomServer server) {
        // Stays empty on success, so the result carries a non-null message on both paths.
        String errorMessage="";
        try {
            VsomServices vsomServices = new VsomServices( server.getVsomHostName(), server.getVsomUserName(), server.getVsomUserPassword(),server.getVsomDomain());

            List<Vsm7ApiPojos.Device> cameras = vsomServices.getCameras();
            List<Vsm7ApiPojos.Device> muss = vsomServices.getUmss(null);         
            return new VsomNodeResult(cameras, muss, errorMessage);
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn("Unable to connect to VSOM server", e);
            if (!errorMessage.isEmpty()){
                errorMessage = errorMessage + "\n";
            }
            errorMessage = errorMessage + e.getMessage() + "\n";
            // On failure both lists are empty rather than null, and the message ends with a
            // newline, so an exception message "x" becomes "x\n".
            return new VsomNodeResult(new ArrayList<>(), new ArrayList<>(), errorMessage);
        }
            
    }
    
    /**
     * Holds final references to the two device lists and the error text; the lists are stored as
     * passed, not copied.
     */
    public static class VsomNodeResult implements Serializable {

        private final List<Vsm7ApiPojos.Device> cameras;
        private final List<Vsm7ApiPojos.Device> servers;
        private final String errorMsg;

        public VsomNodeResult(List<Vsm7ApiPojos.Device> cameras, List<Vsm7ApiPojos.Device> servers, String errorMsg) {
            this.cameras = cameras;
            this.servers = servers;
            this.errorMsg = errorMsg;            
        }

        public List<Vsm7ApiPojos.Device> getCameras() { return cameras; }

        public List<Vsm7ApiPojos.Device> getServers() {return servers; }
 
        public String getErrorMsg() {return errorMsg; }
    }
}
