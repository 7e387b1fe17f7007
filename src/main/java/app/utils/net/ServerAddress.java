package app.utils.net;

/**
 * 获取服务器基本信息，如主机及端口号
 */
public interface ServerAddress {

    /**
     * 获取服务器主机地址
     *
     * @return 服务器主机地址
     */
    String getHost();

    /**
     * 获取服务器端口号
     *
     * @return 端口号
     */
    int getPort();

}
