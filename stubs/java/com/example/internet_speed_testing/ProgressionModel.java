// Stand-in for the internet_speed_testing library's ProgressionModel: the measured speeds in bytes per second.
package com.example.internet_speed_testing;

import java.math.BigDecimal;

public class ProgressionModel {
    private BigDecimal downloadSpeed = BigDecimal.ZERO;
    private BigDecimal uploadSpeed = BigDecimal.ZERO;

    public BigDecimal getDownloadSpeed() {
        return downloadSpeed;
    }

    void setDownloadSpeed(BigDecimal downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public BigDecimal getUploadSpeed() {
        return uploadSpeed;
    }

    void setUploadSpeed(BigDecimal uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }
}
