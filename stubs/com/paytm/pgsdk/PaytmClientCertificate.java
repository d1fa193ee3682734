package com.paytm.pgsdk;

// Stand-in for the Paytm payment SDK's client certificate (password and certificate file name).
public class PaytmClientCertificate {
    final String mPassword;
    final String mFileName;

    public PaytmClientCertificate(String password, String fileName) {
        mPassword = password;
        mFileName = fileName;
    }
}
