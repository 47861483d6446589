package com.zenvaria.support.request.net;

import java.io.IOException;

/**
 * DNS 解析方案，各实现只有传输不同。
 *
 * <p>抛 {@link IOException} = 这条方案本次没解出来。
 */
public interface DnsResolver {
    /**
     * When built by DnsMessage.parse, an empty address list comes with ttlSeconds 0.
     */
    DnsMessage.Result resolve(String host) throws IOException;
}
