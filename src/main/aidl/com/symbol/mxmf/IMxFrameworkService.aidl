package com.symbol.mxmf;

/** What the MX framework calls on a CSP service that it binds. */
interface IMxFrameworkService {
    String processXML(String XMLdata);
    String processXmlRequest(String XMLdata, in Map cspInfoReq);
}
