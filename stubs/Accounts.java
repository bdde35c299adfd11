// Stand-in data for the vendor's servers (stubs/): the accounts of accounts.txt, shared by WebApi,
// VpnServer and SessionManager, with the checks of an account's login.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Accounts {
    public static class Ip {
        final String address;
        volatile boolean enabled;
        final int remainDay, idnum;
        final String subId, host, prKey;

        Ip(String[] f) {
            address = f[2];
            enabled = f[3].equals("1");
            remainDay = Integer.parseInt(f[4]);
            idnum = Integer.parseInt(f[5]);
            subId = f[6];
            host = f[7];
            prKey = f[8];
        }
    }

    public static class Account {
        final String id, password, serviceType, parentId;
        final boolean premiumMulti;
        final List<String> subIds;
        final Map<String, Long> products = new LinkedHashMap<>(); // code -> expiry, ms
        final List<Ip> ips = new ArrayList<>();

        Account(String[] f) {
            id = f[1];
            password = f[2];
            serviceType = f[3];
            parentId = f[4];
            premiumMulti = f[5].equals("1");
            subIds = f[6].equals("-") ? List.of() : Arrays.asList(f[6].split(","));
        }

        boolean isDynamic() {
            return serviceType.startsWith("dynamic");
        }
    }

    final Map<String, String> services = new LinkedHashMap<>();
    final List<String[]> products = new ArrayList<>(); // service type, code, name
    final Map<String, Account> accounts = new LinkedHashMap<>();

    public static Accounts load(Path file) throws IOException {
        Accounts a = new Accounts();
        long start = System.currentTimeMillis();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "service":
                    a.services.put(f[1], f[2]);
                    break;
                case "product":
                    a.products.add(new String[]{f[1], f[2], f[3]});
                    break;
                case "account":
                    a.accounts.put(f[1], new Account(f));
                    break;
                case "subscription":
                    a.accounts.get(f[1]).products.put(f[2], parseExpiry(f[3], start));
                    break;
                case "ip":
                    a.accounts.get(f[1]).ips.add(new Ip(f));
                    break;
                default:
                    throw new IOException("unknown line in " + file + ": " + line);
            }
        }
        return a;
    }

    private static long parseExpiry(String value, long start) throws IOException {
        if (value.startsWith("+"))
            return start + Long.parseLong(value.substring(1)) * 1000;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime();
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    /**
     * The account of a login: "id", or "id@idnum" for one IP of a static account.
     */
    Account forLogin(String login) {
        String[] parts = login.split("@", 2);
        Account account = accounts.get(parts[0]);
        if (account == null || parts.length == 1)
            return account;
        if (!account.serviceType.equals("static"))
            return null;
        for (Ip ip : account.ips) {
            if (String.valueOf(ip.idnum).equals(parts[1]))
                return account;
        }
        return null;
    }

    /**
     * The IPs a login may use: the account's, only the one of "id@idnum", only those of the given
     * sub ids for a premium multi account.
     */
    List<Ip> ipsOf(String login, List<String> subIds) {
        Account account = forLogin(login);
        String[] parts = login.split("@", 2);
        List<Ip> ips = new ArrayList<>();
        for (Ip ip : account.ips) {
            if (parts.length == 2 && !String.valueOf(ip.idnum).equals(parts[1]))
                continue;
            if (account.premiumMulti && (subIds == null || !subIds.contains(ip.subId)))
                continue;
            ips.add(ip);
        }
        return ips;
    }

    Ip findIp(String address) {
        for (Account account : accounts.values()) {
            for (Ip ip : account.ips) {
                if (ip.address.equals(address))
                    return ip;
            }
        }
        return null;
    }

    /**
     * Checks a web login; returns null when it may log in, else the reason.
     */
    String checkLogin(String login, String password, String serviceType, String product) {
        Account account = forLogin(login);
        if (account == null || !account.password.equals(password))
            return "아이디 또는 비밀번호가 올바르지 않습니다.";
        if (!account.serviceType.equals(serviceType))
            return "선택한 서비스를 이용할 수 있는 아이디가 아닙니다.";
        if (account.isDynamic()) {
            Long expiry = account.products.get(product);
            if (expiry == null || expiry <= System.currentTimeMillis())
                return "이용 중인 상품이 아니거나 만료된 상품입니다.";
        }
        return null;
    }
}
