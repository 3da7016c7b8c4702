/*
 * Reports host health figures: the 1-minute load average per core, disk usage of the injected
 * environment's Guacamole home directory, memory usage read through OSHI, and the local host
 * address. Each percentage or ratio passes through convertFloatDecimal, so callers get values
 * rounded to two decimals; the only shared state is the injected environment used for the disk
 * figure.
 */
package org.apache.guacamole.auth.jumpserver.state;

import com.google.inject.Inject;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;

import org.apache.guacamole.auth.jumpserver.JumpserverEnvironment;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

public class JumpserverSystemStateService {
    @Inject
    private JumpserverEnvironment environment;

    /**
     * 获取1分钟内CPU平均负载
     *
     * @return
     */
    public float getCpuLoad1Avg() {
        //获得操作系统MXBean
        OperatingSystemMXBean systemMXBean = ManagementFactory.getOperatingSystemMXBean();
        //计算
        double loadAve = systemMXBean.getSystemLoadAverage();
        // Divides the system load by the core count, so a load of 3.0 on 4 cores gives 0.75; the
        // JDK returns a negative load when it is unavailable, and that sign carries through.
        int cores = Runtime.getRuntime().availableProcessors();
        float result = (float) loadAve / cores;
        return convertFloatDecimal(result);
    }

    /**
     * 获取磁盘占用百分比
     *
     * @return
     */
    public float getDiskUsage() {
        File root = environment.getGuacamoleHome();

        long totalSpace = root.getTotalSpace();
        long freeSpace = root.getFreeSpace();
        long usedSpace = totalSpace - freeSpace;
        // Used space is multiplied by 100 while still a long, before the float division; for 200
        // units total and 50 free this gives 150 * 100 / 200 = 75.0.
        float result = (float) (usedSpace * 100) / totalSpace;
        return convertFloatDecimal(result);
    }

    /**
     * 获取内存使用百分比
     *
     * @return
     */
    public float getMemoryUsage() {
        SystemInfo si = new SystemInfo();
        GlobalMemory mem = si.getHardware().getMemory();
        long availableMemory = mem.getAvailable();
        long totalMemory = mem.getTotal();
        long memUsage = totalMemory - availableMemory;
        // Counts used memory as total minus available; for 16 total and 4 available this gives 12
        // * 100 / 16 = 75.0.
        float result = (float) (memUsage * 100) / totalMemory;
        return convertFloatDecimal(result);
    }


    public String getLocalIP() throws Exception {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * 保留两位小数
     *
     * @param value
     * @return
     */
    private float convertFloatDecimal(float value) {
        // Math.round on a float returns an int, so 12.3456 becomes 1234.56, rounds to 1235, and
        // 1235 / 100 gives 12.35.
        return (float) Math.round(value * 100) / 100;
    }
}
