// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The Aspose licence loader. The stand-in has no licensed or evaluation modes, so a licence grants
// nothing here: setLicense only requires that a licence resource be supplied, and closes it.
package com.aspose.diagram;

import java.io.IOException;
import java.io.InputStream;

public class License {

    public void setLicense(InputStream licenseStream) throws IOException {
        if (licenseStream == null) {
            throw new IllegalArgumentException("licenseStream is null");
        }
        licenseStream.close();
    }
}
