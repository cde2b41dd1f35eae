/*
 * Part of the stand-in delivery server (see DeliveryServer): answers the XML requests the app's
 * HttpRequestHelper posts, <nd><client-info/><request type="..."/></nd>, with <nd><response/></nd>
 * computed from the data folder and this server's state: registered devices and accounts and their
 * activations, favourites, orders, bought bundles, queued issue messages, auth tickets and tokens,
 * article votes and bookmarks.
 * Errors are the <error-code>/<error-message> pairs the client handles (HttpResponseCodes).
 */
package com.evsanor.pressreader.android.stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

final class DeliveryQueue {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter ISSUE_ID_DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
    /** Size of the placeholder first-page thumbnails, which the catalog announces as preview size. */
    static final int THUMBNAIL_WIDTH = 120;
    static final int THUMBNAIL_HEIGHT = 160;
    /** Page size in page units (the article rects of titles.xml), with the thumbnails' proportions. */
    static final int PAGE_WIDTH = 1200;
    static final int PAGE_HEIGHT = 1600;

    /** A request the server refuses with an error code of HttpResponseCodes. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A device registered with the service, as a device account or as a signed-in account. */
    private static final class Activation {
        String number;
        String id;
        String userName;
        String clientNumber;
        String deviceUserName;
        /** Null for a device account. */
        ServerData.Account account;
    }

    private static final class Order {
        long itemId;
        ServerData.Title title;
    }

    private static final class Message {
        long id;
        ServerData.Title title;
        LocalDate date;
    }

    /** A bookmark made of an article (create-bookmark), served at its link. */
    private static final class Bookmark {
        ServerData.Title title;
        LocalDate date;
        ServerData.Article article;
    }

    private static final class UserBundle {
        long id;
        Element bundle;
        List<String> cids;
        LocalDate start;
        LocalDate end;
    }

    private final ServerData data;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private long counter = 1000;

    /** Device user name to the password it registered with. */
    private final Map<String, String> devicePasswords = new HashMap<>();
    /** By activation number. */
    private final Map<String, Activation> activations = new LinkedHashMap<>();
    /** By lower-case user name. */
    private final Map<String, ServerData.Account> accounts = new LinkedHashMap<>();
    /** The next four are kept per user: the lower-case account or device user name. */
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final Map<String, List<Order>> orders = new HashMap<>();
    private final Map<String, List<UserBundle>> userBundles = new HashMap<>();
    /** Queued issue messages by activation number. */
    private final Map<String, List<Message>> messages = new HashMap<>();
    /** Issues delivered to each user, latest first. */
    private final Map<String, List<Message>> delivered = new HashMap<>();
    /** Auth tickets and online-service tokens to their activation number. */
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> paidCids = new HashSet<>();
    private final Set<String> paidBundles = new HashSet<>();
    /** "cid/date/article id" to each voting user's vote (1 or -1). */
    private final Map<String, Map<String, Integer>> votes = new HashMap<>();
    private final Map<Long, Bookmark> bookmarks = new HashMap<>();

    DeliveryQueue(ServerData data, String base) {
        this.data = data;
        this.base = base;
        for (ServerData.Account account : data.accounts) {
            accounts.put(account.userName.toLowerCase(Locale.US), account);
        }
    }

    synchronized void setPaid(String cid, boolean paid) {
        if (paid) {
            paidCids.add(cid);
        } else {
            paidCids.remove(cid);
        }
    }

    synchronized void setBundlePaid(String productId, boolean paid) {
        if (paid) {
            paidBundles.add(productId);
        } else {
            paidBundles.remove(productId);
        }
    }

    /** The online-service token for an auth ticket this server issued, or null. */
    synchronized String tokenFor(String ticket) {
        String number = ticket == null ? null : tickets.get(ticket);
        if (number == null || !activations.containsKey(number)) {
            return null;
        }
        String token = newKey();
        tokens.put(token, number);
        return token;
    }

    synchronized boolean isValidToken(String token) {
        String number = token == null ? null : tokens.get(token);
        return number != null && activations.containsKey(number);
    }

    /**
     * The JSON list of the issues lately delivered to the token's user (latest first): the reading
     * this server knows of.
     */
    synchronized String latestReadIssues(String token) {
        Activation activation = token == null ? null : activations.get(tokens.get(token));
        List<Message> issues = activation == null ? null : delivered.get(user(activation));
        StringBuilder json = new StringBuilder("[");
        for (Message message : issues == null ? new ArrayList<Message>() : issues) {
            json.append(json.length() > 1 ? "," : "").append("{\"cid\":\"").append(message.title.cid)
                    .append("\",\"d\":\"").append(message.date)
                    .append("\",\"w\":").append(THUMBNAIL_WIDTH).append(",\"h\":").append(THUMBNAIL_HEIGHT).append('}');
        }
        return json.append(']').toString();
    }

    /**
     * The JSON pagesmetadata of an issue's pages ("issue" id, "pagenumbers" list, all when empty) for
     * the token's user: each page's articles with their comment count (the data's) and their like and
     * hate counts (the votes this server holds).
     */
    synchronized String pagesMetadata(String token, String issueId, String pageNumbers) {
        Activation activation = token == null ? null : activations.get(tokens.get(token));
        ServerData.Title title = issueId == null || issueId.length() < 12 ? null : data.titles.get(issueId.substring(0, 4));
        StringBuilder json = new StringBuilder("[");
        if (title == null || pageNumbers == null) {
            return json.append(']').toString();
        }
        LocalDate date;
        try {
            date = LocalDate.parse(issueId.substring(4, 12), ISSUE_ID_DATE);
        } catch (RuntimeException e) {
            return json.append(']').toString();
        }
        Set<String> numbers = new LinkedHashSet<>();
        for (String number : pageNumbers.split(",")) {
            if (number.trim().matches("[0-9]+")) {
                numbers.add(number.trim());
            }
        }
        for (ServerData.Article article : numbers.isEmpty() ? title.articles : new ArrayList<ServerData.Article>()) {
            numbers.add(String.valueOf(article.page)); // no page named: all of them
        }
        for (String number : numbers) {
            json.append(json.length() > 1 ? "," : "").append("{\"PageNumber\":").append(number).append(",\"Articles\":[");
            String separator = "";
            for (ServerData.Article article : title.articles) {
                if (String.valueOf(article.page).equals(number)) {
                    int[] counts = voteCounts(votes(title, date, article), activation);
                    json.append(separator).append("{\"RegionId\":\"").append(article.key).append("\",\"ArticleId\":\"")
                            .append(article.key).append("\",\"Comments\":").append(article.comments)
                            .append(",\"LikeIt\":").append(counts[1]).append(",\"HateIt\":").append(counts[2])
                            .append(",\"BookmarkId\":null}");
                    separator = ",";
                }
            }
            json.append("]}");
        }
        return json.append(']').toString();
    }

    synchronized ServerData.Title title(String cid) {
        return data.titles.get(cid);
    }

    // ---------------------------------------------------------------------------------------------
    // Request dispatch
    // ---------------------------------------------------------------------------------------------

    String handle(byte[] body) {
        String type = "";
        try {
            Element request;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
                Element nd = document.getDocumentElement();
                request = "nd".equals(nd.getNodeName()) ? ServerData.first(nd, "request") : null;
            } catch (Exception e) {
                request = null;
            }
            if (request == null) {
                throw new Fault(1, "Unable to parse request");
            }
            type = request.getAttribute("type");
            StringBuilder out = new StringBuilder();
            synchronized (this) {
                dispatch(type, request, out);
            }
            return envelope(type, out.toString());
        } catch (Fault fault) {
            return envelope(type, "<error-code>" + fault.code + "</error-code><error-message>"
                    + esc(fault.getMessage()) + "</error-message>");
        }
    }

    private static String envelope(String type, String response) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><nd version=\"1.0\"><response id=\"0\" type=\""
                + esc(type) + "\">" + response + "</response></nd>";
    }

    private void dispatch(String type, Element request, StringBuilder out) throws Fault {
        switch (type) {
            case "ping":
                break;
            case "get-service-info":
                out.append(tag("servicename", data.serviceName)).append(tag("authorizedRequire", "0"));
                break;
            case "register-device":
                registerDevice(request, out);
                break;
            case "universal-register":
                universalRegister(request, out);
                break;
            case "unregister":
                unregister(request);
                break;
            case "get-base-urls":
                baseUrls(out);
                break;
            case "get-config":
                auth(request, false);
                for (String[] value : data.config) {
                    out.append("<string name=\"").append(esc(value[0])).append("\">")
                            .append(esc(value[1].replace("${server}", base))).append("</string>");
                }
                break;
            case "get-titles":
                titles(request, out);
                break;
            case "get-latest-issue-info":
                latestIssueInfo(request, out);
                break;
            case "get-issues-dates-for-catalog":
                issuesDatesForCatalog(request, out);
                break;
            case "get-issue-dates":
                issueDates(request, out);
                break;
            case "get-thumbnail-urls":
                out.append("<thumbnailUrls>").append(tag("thumbnailUrl", base + "/thumbnail")).append("</thumbnailUrls>");
                break;
            case "get-images-url":
                auth(request, false);
                out.append(tag("images-url", base + "/images/"));
                break;
            case "get-auth-ticket":
                authTicket(request, out);
                break;
            case "get-messages":
                getMessages(request, out);
                break;
            case "delete-messages":
                deleteMessages(request);
                break;
            case "get-issues":
                issues(request, out);
                break;
            case "manage-favorites":
                manageFavorites(request, out);
                break;
            case "get-subscriptions":
                getOrders(request, out);
                break;
            case "create-order2":
                createOrder(request, out);
                break;
            case "delete-order":
                deleteOrder(request, out);
                break;
            case "get-subscription-status":
                subscriptionStatus(request, out);
                break;
            case "get-user-profile":
                userProfile(request, out);
                break;
            case "get-bundles":
                auth(request, false);
                out.append("<bundles>");
                for (Element bundle : data.bundles.values()) {
                    write(out, bundle);
                }
                out.append("</bundles>");
                break;
            case "purchase-bundle":
                purchaseBundle(request, out);
                break;
            case "get-user-bundles":
                getUserBundles(request, out);
                break;
            case "get-subscriptions-list":
                auth(request, false);
                for (Element plan : data.plans) {
                    write(out, plan);
                }
                break;
            case "register-account":
                registerAccount(request, out);
                break;
            case "update-account":
                updateAccount(request, out);
                break;
            case "get-allowed-credit-cards":
                auth(request, true);
                for (String card : data.creditCards) {
                    out.append(tag("name", card.trim()));
                }
                break;
            case "check-promocode":
                auth(request, false);
                // No promo codes are on offer here.
                out.append(tag("status", "Invalid promo code"));
                break;
            case "get-newspaper-radio":
                radio(request, out);
                break;
            case "vote":
                vote(request, out);
                break;
            case "share":
                share(request, out);
                break;
            case "create-bookmark":
                createBookmark(request, out);
                break;
            case "manage-gifted-access":
                giftedAccess(request, out);
                break;
            case "get-ad-splash-screen":
            case "get-order-screen-ad":
                advertisement(type, request, out);
                break;
            default:
                throw new Fault(101, "Unknown request type");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Devices, accounts and activations
    // ---------------------------------------------------------------------------------------------

    /**
     * The activation named by the request's authentication block (user name, activation number,
     * client number, and the service name beside it). Without one, null, or 400 when required.
     */
    private Activation auth(Element request, boolean required) throws Fault {
        Element authentication = find(request, "authentication");
        String number = text(authentication, "activation-number");
        if (number == null || number.isEmpty()) {
            if (required) {
                throw new Fault(400, "Authentication required");
            }
            return null;
        }
        Activation activation = activations.get(number);
        String userName = text(authentication, "user-name");
        String serviceName = text(request, "service-name");
        if (activation == null
                || (userName != null && !userName.equalsIgnoreCase(activation.userName))
                || (serviceName != null && !serviceName.equalsIgnoreCase(data.serviceName))) {
            throw new Fault(203, "Wrong activation number");
        }
        String clientNumber = text(authentication, "client-number");
        if (clientNumber != null && !clientNumber.equals(activation.clientNumber)) {
            throw new Fault(204, "Wrong client number");
        }
        return activation;
    }

    private void checkService(Element request) throws Fault {
        String serviceName = text(request, "service-name");
        if (serviceName == null || !serviceName.equalsIgnoreCase(data.serviceName)) {
            throw new Fault(100, "Unknown service " + serviceName);
        }
    }

    private void registerDevice(Element request, StringBuilder out) throws Fault {
        checkService(request);
        Element authentication = find(request, "authentication");
        String userName = text(authentication, "user-name");
        String password = text(authentication, "user-password");
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            throw new Fault(1, "Device user name and password are required");
        }
        String known = devicePasswords.get(userName);
        if (known != null && !known.equals(password)) {
            throw new Fault(401, "Invalid user name or password.");
        }
        devicePasswords.put(userName, password);

        Activation activation = null;
        for (Activation a : activations.values()) {
            if (a.account == null && a.userName.equals(userName)) {
                activation = a;
            }
        }
        if (activation == null) {
            activation = newActivation(userName, userName, null);
        }
        activation.clientNumber = text(authentication, "client-number");
        writeRegistration(out, activation);
    }

    /**
     * Without a service name: the services the account may sign in to. With one: signs the device
     * in to it, replacing the device's earlier activation.
     */
    private void universalRegister(Element request, StringBuilder out) throws Fault {
        Element authentication = find(request, "authentication");
        String userName = text(authentication, "user-name");
        String password = text(authentication, "user-password");
        ServerData.Account account = userName == null ? null : accounts.get(userName.toLowerCase(Locale.US));
        if (account == null || !account.password.equals(password)) {
            throw new Fault(401, "Invalid user name or password.");
        }
        if (text(request, "service-name") == null) {
            out.append(tag("service-name", data.serviceName));
            return;
        }
        checkService(request);
        String deviceUserName = text(authentication, "device-username");
        if (deviceUserName != null) {
            for (Iterator<Activation> i = activations.values().iterator(); i.hasNext(); ) {
                Activation a = i.next();
                if (deviceUserName.equals(a.deviceUserName)) {
                    forget(a);
                    i.remove();
                }
            }
        }
        Activation activation = newActivation(account.userName, deviceUserName, account);
        activation.clientNumber = text(authentication, "client-number");
        writeRegistration(out, activation);
    }

    private void unregister(Element request) throws Fault {
        Activation activation = auth(request, true);
        forget(activation);
        activations.remove(activation.number);
    }

    private Activation newActivation(String userName, String deviceUserName, ServerData.Account account) {
        Activation activation = new Activation();
        do {
            activation.number = String.valueOf(100000000 + random.nextInt(900000000));
        } while (activations.containsKey(activation.number));
        activation.id = String.valueOf(++counter);
        activation.userName = userName;
        activation.deviceUserName = deviceUserName;
        activation.account = account;
        activations.put(activation.number, activation);
        return activation;
    }

    /** Drops what belongs to the activation itself (not to its user). */
    private void forget(Activation activation) {
        messages.remove(activation.number);
        tickets.values().removeIf(activation.number::equals);
        tokens.values().removeIf(activation.number::equals);
    }

    private void writeRegistration(StringBuilder out, Activation activation) {
        out.append(tag("service-name", data.serviceName))
                .append(tag("activation-number", activation.number))
                .append(tag("activation-id", activation.id))
                .append(tag("service-url", base + DeliveryServer.QUEUE_PATH))
                .append(tag("baseapplication-url", base + "/"))
                .append(tag("user-name", activation.userName))
                .append("<user-profile>");
        if (activation.account != null) {
            out.append(tag("first-name", activation.account.firstName))
                    .append(tag("last-name", activation.account.lastName));
        }
        out.append(tag("user-name", activation.userName))
                .append(tag("logon-name", activation.userName))
                .append("</user-profile>");
    }

    private String user(Activation activation) {
        return activation.userName.toLowerCase(Locale.US);
    }

    private void registerAccount(Element request, StringBuilder out) throws Fault {
        auth(request, false);
        Element authentication = find(request, "authentication");
        String email = text(authentication, "email");
        String password = text(authentication, "password");
        String planId = text(authentication, "product-id");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            out.append(tag("status", "E-mail and password are required"));
            return;
        }
        if (accounts.containsKey(email.toLowerCase(Locale.US))) {
            out.append(tag("status", "An account with this e-mail already exists"));
            return;
        }
        if (planId != null && !isFreePlan(planId)) {
            // A paid plan needs a payment, which cannot be taken here.
            out.append(tag("status", "cannot create subscription"));
            return;
        }
        ServerData.Account account = new ServerData.Account();
        account.userName = email;
        account.password = password;
        account.firstName = value(text(authentication, "first-name"));
        account.lastName = value(text(authentication, "last-name"));
        account.country = countryIso(text(authentication, "personal-country"));
        account.plan = value(planId);
        accounts.put(email.toLowerCase(Locale.US), account);
        out.append(tag("status", "OK"));
    }

    /**
     * Changes the signed-in account's name, country or password. A plan change (a product-id other
     * than the account's plan) needs a payment, which cannot be taken here, so it is refused with
     * code 607.
     */
    private void updateAccount(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        if (activation.account == null) {
            throw new Fault(400, "Authentication required");
        }
        Element authentication = find(request, "authentication");
        String planId = text(authentication, "product-id");
        if (planId != null && !planId.equals(activation.account.plan)) {
            throw new Fault(607, "The subscription cannot be changed: no payment can be taken");
        }
        ServerData.Account account = activation.account;
        String value;
        if ((value = text(authentication, "first-name")) != null) account.firstName = value;
        if ((value = text(authentication, "last-name")) != null) account.lastName = value;
        if ((value = text(authentication, "personal-country")) != null) account.country = countryIso(value);
        if ((value = text(authentication, "password")) != null && !value.isEmpty()) account.password = value;
        out.append(tag("status", "OK"));
    }

    /** The ISO code of a country field's value, "name;iso" as the forms send it, or the code alone. */
    private static String countryIso(String value) {
        return value == null ? "" : value.substring(value.indexOf(';') + 1).trim().toLowerCase(Locale.US);
    }

    private boolean isFreePlan(String planId) throws Fault {
        for (Element plan : data.plans) {
            if (planId.equals(text(plan, "product-id"))) {
                String price = value(text(plan, "price")).replaceAll("[^0-9.]", "");
                return !price.isEmpty() && new BigDecimal(price).signum() == 0;
            }
        }
        throw new Fault(100, "Unknown subscription plan " + planId);
    }

    private void authTicket(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        String ticket = newKey();
        tickets.put(ticket, activation.number);
        out.append(tag("auth-ticket", ticket))
                .append(tag("expiration-date", LocalDateTime.now(ZoneOffset.UTC).plusHours(1).format(TIME)));
    }

    private void userProfile(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        ServerData.Account account = activation.account;
        String first = account == null ? "" : account.firstName;
        String last = account == null ? "" : account.lastName;
        String country = account == null ? "" : account.country;
        out.append("<account-status first-name=\"").append(esc(first))
                .append("\" last-name=\"").append(esc(last))
                .append("\" user-name=\"").append(esc(activation.userName))
                .append("\" logon-name=\"").append(esc(activation.userName))
                .append("\" user-registered-country=\"").append(esc(country))
                .append("\" show-print-subscriber-phone=\"0\" />");
        if ("1".equals(text(request, "get-additional-info")) && account != null) {
            ServerData.Country known = data.countries.get(country);
            out.append(tag("email", account.userName))
                    .append(tag("first-name", first))
                    .append(tag("last-name", last))
                    .append(tag("personal-country", known == null ? country : known.name))
                    .append(tag("personal-country-code", country));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Resources and catalog
    // ---------------------------------------------------------------------------------------------

    private void baseUrls(StringBuilder out) {
        for (Map.Entry<String, String> entry : data.packageVersions.entrySet()) {
            out.append("<service name=\"").append(esc(entry.getKey())).append("\" version=\"").append(esc(entry.getValue()))
                    .append("\">").append(tag("url", base + "/resources/" + entry.getKey() + ".zip")).append("</service>");
        }
        // The online services (auth tokens and the JSON calls).
        out.append("<service name=\"online-view\" version=\"1.0\">").append(tag("url", base + "/online/")).append("</service>");
        // No online help center: the app opens the help page of its online-view-files package.
        out.append("<service name=\"help-center\" version=\"1.0\"/>");
    }

    /**
     * The ad of an ad request type (advertisements.properties: "<type>=<page> <seconds>"): a page
     * this server serves under /pages/ and how long the app shows it; no item for a type not listed.
     */
    private void advertisement(String type, Element request, StringBuilder out) throws Fault {
        auth(request, false);
        String ad = data.properties("advertisements.properties").getProperty(type);
        if (ad != null) {
            String[] parts = ad.trim().split("\\s+");
            out.append("<item url=\"").append(esc(base + "/pages/" + parts[0])).append("\" duration=\"")
                    .append(esc(parts[1])).append("\"/>");
        }
    }

    private void titles(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, false);
        Set<String> favourite = activation == null ? new HashSet<String>() : favourites(activation);

        out.append("<groups min-items=\"").append(data.groupMinItems).append("\">");
        for (String group : data.groups) {
            out.append("<group name=\"").append(esc(group)).append("\">");
            for (ServerData.Title title : data.titles.values()) {
                if (group.equals(title.group)) {
                    out.append("<item cid=\"").append(esc(title.cid)).append("\" />");
                }
            }
            out.append("</group>");
        }
        out.append("</groups>");
        out.append(tag("FeaturedTitles", data.featured));
        out.append("<basecontent-categories>");
        for (Element category : data.categories) {
            writeCategory(out, category);
        }
        out.append("</basecontent-categories>");

        for (ServerData.Title title : data.titles.values()) {
            ServerData.Country country = data.countries.get(title.country);
            out.append("<newspaper cid=\"").append(esc(title.cid))
                    .append("\" parent-cid=\"").append(esc(title.parentCid))
                    .append("\" title=\"").append(esc(title.title))
                    .append("\" type=\"").append(esc(title.type))
                    .append("\" language=\"").append(esc(title.language))
                    .append("\" languageISOCode=\"").append(esc(title.languageIso))
                    .append("\" countryISOCode=\"").append(esc(title.country))
                    .append("\" rate=\"").append(esc(title.rate))
                    .append("\" schedule=\"").append(esc(title.schedule))
                    .append("\" media=\"").append(esc(title.media))
                    .append("\" is-favorite=\"").append(favourite.contains(title.cid) ? 1 : 0)
                    .append("\" is-free=\"0\" reading-allowed=\"1\" printing-allowed=\"0\" export-allowed=\"0\"")
                    .append(" enable-smart=\"1\" is-language-supported=\"1\" is-right-to-left=\"0\"")
                    .append(" image-background-color=\"").append(String.format("%06x", title.color))
                    .append("\" preview-width=\"").append(THUMBNAIL_WIDTH)
                    .append("\" preview-height=\"").append(THUMBNAIL_HEIGHT).append("\">");
            out.append("<countries><country name=\"").append(esc(country.name)).append("\" ISOCode=\"").append(esc(country.iso)).append("\">");
            for (Element region : country.regions) {
                if (region.getAttribute("name").equals(title.region)) {
                    write(out, region);
                }
            }
            out.append("</country></countries><basecontent-categories>");
            for (String category : title.categories) {
                out.append("<category name=\"").append(esc(category)).append("\" />");
            }
            out.append("</basecontent-categories></newspaper>");
        }

        // After the titles: the client reads regions only of the countries its titles named.
        out.append("<basecontent-countries>");
        for (ServerData.Country country : data.countries.values()) {
            out.append("<country iso=\"").append(esc(country.iso)).append("\">");
            for (Element region : country.regions) {
                write(out, region);
            }
            out.append("</country>");
        }
        out.append("</basecontent-countries>");
    }

    private static void writeCategory(StringBuilder out, Element category) {
        out.append("<category name=\"").append(esc(category.getAttribute("name")))
                .append("\" display-name=\"").append(esc(category.getAttribute("display-name"))).append("\">");
        for (Element child : ServerData.children(category, "category")) {
            writeCategory(out, child);
        }
        out.append("</category>");
    }

    /** The latest issue of each title asked for (every title when none is named). */
    private void latestIssueInfo(Element request, StringBuilder out) throws Fault {
        auth(request, false);
        List<String> cids = texts(request, "cid");
        if (cids.isEmpty()) {
            cids.addAll(data.titles.keySet());
        }
        out.append("<cids>");
        for (String cid : cids) {
            ServerData.Title title = data.titles.get(cid);
            if (title != null && !title.issues.isEmpty()) {
                LocalDate latest = title.issues.last();
                out.append("<item cid=\"").append(esc(cid))
                        .append("\" date=\"").append(latest)
                        .append("\" activated=\"").append(latest.atTime(6, 0).format(TIME))
                        .append("\" layout-version=\"1\" issue-version=\"1\" />");
            }
        }
        out.append("</cids>");
    }

    /** Each title's latest issue, and the issues up to back-days before it. */
    private void issuesDatesForCatalog(Element request, StringBuilder out) throws Fault {
        auth(request, false);
        int backDays = 0;
        try {
            String value = text(request, "back-days");
            backDays = value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Fault(1, "Unable to parse back-days");
        }
        for (ServerData.Title title : data.titles.values()) {
            if (title.issues.isEmpty()) {
                continue;
            }
            LocalDate from = title.issues.last().minusDays(backDays);
            for (LocalDate date : title.issues.tailSet(from, true)) {
                out.append("<item cid=\"").append(esc(title.cid)).append("\" date=\"").append(date)
                        .append("\" layout-version=\"1\" issue-version=\"1\" />");
            }
        }
    }

    private void issueDates(Element request, StringBuilder out) throws Fault {
        auth(request, false);
        ServerData.Title title = knownTitle(text(request, "CID"));
        for (LocalDate date : title.issues.descendingSet()) {
            out.append("<date issue-version=\"1\">").append(date).append("</date>");
        }
    }

    private ServerData.Title knownTitle(String cid) throws Fault {
        ServerData.Title title = cid == null ? null : data.titles.get(cid);
        if (title == null) {
            throw new Fault(6, "Cannot find specified issue. Issue is removed from catalog");
        }
        return title;
    }

    private Set<String> favourites(Activation activation) {
        return favourites.computeIfAbsent(user(activation), k -> new LinkedHashSet<String>());
    }

    private void manageFavorites(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        ServerData.Title title = knownTitle(text(request, "CID"));
        Set<String> favourite = favourites(activation);
        if ("1".equals(text(request, "add-favorites"))) {
            favourite.add(title.cid);
        } else {
            favourite.remove(title.cid);
        }
        for (String cid : favourite) {
            out.append(tag("cid", cid));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Issues: ordering, the delivery queue
    // ---------------------------------------------------------------------------------------------

    /**
     * Access to one issue. Paid (setPaid), or covered by a bundle the user bought, gives result 0 and
     * queues the issue's message; otherwise the purchase is to be confirmed (result 10, with the
     * price), and a confirmed purchase is refused (result 7), as no payment can be taken here.
     */
    private void issues(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        ServerData.Title title = knownTitle(text(request, "CID"));
        LocalDate date;
        try {
            date = LocalDate.parse(value(text(request, "issueDate")));
        } catch (RuntimeException e) {
            throw new Fault(6, "Cannot find specified issue. Issue is removed from catalog");
        }
        if (!title.issues.contains(date)) {
            throw new Fault(6, "Cannot find specified issue. Issue is removed from catalog");
        }
        out.append("<issue cid=\"").append(esc(title.cid)).append("\" date=\"").append(date)
                .append("\" issue-title=\"").append(esc(title.title)).append("\" issue-id=\"").append(issueId(title, date)).append('"');
        if (paidCids.contains(title.cid) || bundleCovers(activation, title, date)) {
            queue(activation, title, date);
            out.append(" result=\"0\" />");
        } else if ("1".equals(text(request, "enable-purchase-confirmed"))) {
            out.append(" result=\"7\" result-description=\"PaymentRequired\" result-full-description=\"Payment required\" />");
        } else {
            out.append(" result=\"10\" price=\"").append(esc(title.price))
                    .append("\" price-formatted=\"").append(esc(title.currency + " " + title.price))
                    .append("\" currency=\"").append(esc(title.currency)).append("\" />");
        }
    }

    /**
     * Whether a bundle the user bought, still in force, holds the title and covers this issue: within
     * the bundle's issue dates (issue-date-from, issue-date-to), counted from the title's latest issue
     * as back-days are.
     */
    private boolean bundleCovers(Activation activation, ServerData.Title title, LocalDate date) {
        for (UserBundle bought : userBundles(activation)) {
            if (bought.cids.contains(title.cid) && !LocalDate.now(ZoneOffset.UTC).isAfter(bought.end)
                    && !date.isBefore(relative(title.issues.last(), bought.bundle.getAttribute("issue-date-from")))
                    && !date.isAfter(relative(title.issues.last(), bought.bundle.getAttribute("issue-date-to")))) {
                return true;
            }
        }
        return false;
    }

    /** The date a bundle's period ("-1m", "0d": months or days) leads to from this one. */
    private static LocalDate relative(LocalDate from, String period) {
        int count = Integer.parseInt(period.substring(0, period.length() - 1));
        return period.endsWith("d") ? from.plusDays(count) : from.plusMonths(count);
    }

    private void queue(Activation activation, ServerData.Title title, LocalDate date) {
        List<Message> queue = messages.computeIfAbsent(activation.number, k -> new ArrayList<Message>());
        for (Message message : queue) {
            if (message.title == title && message.date.equals(date)) {
                return;
            }
        }
        Message message = new Message();
        message.id = ++counter;
        message.title = title;
        message.date = date;
        queue.add(message);
        List<Message> issues = delivered.computeIfAbsent(user(activation), k -> new ArrayList<Message>());
        issues.removeIf(m -> m.title == title && m.date.equals(date));
        issues.add(0, message);
    }

    /** cid (4), date (yyyyMMdd), 6 digits, issue version (2), 6 digits: the form the app cuts up. */
    static String issueId(ServerData.Title title, LocalDate date) {
        return title.cid + date.format(ISSUE_ID_DATE) + "000000" + "01" + "000000";
    }

    private void getMessages(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        long now = System.currentTimeMillis();
        for (Message message : messages.getOrDefault(activation.number, new ArrayList<Message>())) {
            ServerData.Title title = message.title;
            String issueId = issueId(title, message.date);
            out.append("<message id=\"").append(message.id).append("\">")
                    .append(tag("issue-id", issueId))
                    .append(tag("title", title.title))
                    .append(tag("type", title.type))
                    .append(tag("country", title.country))
                    .append(tag("language", title.languageIso))
                    .append(tag("schedule", title.schedule))
                    .append(tag("enable-smart", "1"))
                    .append(tag("is-right-to-left", "0"))
                    .append(tag("advice", "0"))
                    .append(tag("layout-version", "1"))
                    .append(tag("width", String.valueOf(THUMBNAIL_WIDTH)))
                    .append(tag("height", String.valueOf(THUMBNAIL_HEIGHT)))
                    .append(tag("message-date", String.valueOf(now)))
                    .append(tag("sent-time", String.valueOf(now)))
                    .append("<license-urls>").append(tag("url", base + "/licence/" + issueId)).append("</license-urls>")
                    .append("</message>");
        }
    }

    private void deleteMessages(Element request) throws Fault {
        Activation activation = auth(request, true);
        Set<Long> ids = new HashSet<>();
        NodeList list = request.getElementsByTagName("message");
        for (int i = 0; i < list.getLength(); i++) {
            try {
                ids.add(Long.parseLong(((Element) list.item(i)).getAttribute("id")));
            } catch (NumberFormatException e) {
                throw new Fault(1, "Unable to parse message id");
            }
        }
        List<Message> queue = messages.get(activation.number);
        if (queue != null) {
            queue.removeIf(message -> ids.contains(message.id));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Orders (automatic delivery of a title)
    // ---------------------------------------------------------------------------------------------

    private List<Order> orders(Activation activation) {
        return orders.computeIfAbsent(user(activation), k -> new ArrayList<Order>());
    }

    private void getOrders(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        for (Order order : orders(activation)) {
            ServerData.Title title = order.title;
            out.append("<subscription item-id=\"").append(order.itemId)
                    .append("\" cid=\"").append(esc(title.cid))
                    .append("\" title=\"").append(esc(title.title))
                    .append("\" country=\"").append(esc(title.country))
                    .append("\" language=\"").append(esc(title.language)).append("\" />");
        }
    }

    private void createOrder(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        String activationId = text(request, "activation-id");
        if (activationId != null && !activationId.equals(activation.id)) {
            throw new Fault(203, "Wrong activation number");
        }
        ServerData.Title title = knownTitle(text(request, "CID"));
        List<Order> list = orders(activation);
        for (Order order : list) {
            if (order.title == title) {
                out.append(tag("status", "AddOrder OK"));
                return;
            }
        }
        Order order = new Order();
        order.itemId = ++counter;
        order.title = title;
        list.add(order);
        out.append(tag("status", "AddOrder OK"));
    }

    private void deleteOrder(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        String itemId = value(text(request, "item-id"));
        for (Iterator<Order> i = orders(activation).iterator(); i.hasNext(); ) {
            if (String.valueOf(i.next().itemId).equals(itemId)) {
                i.remove();
                out.append(tag("status", "DeleteOrder OK"));
                return;
            }
        }
        throw new Fault(100, "No order " + itemId);
    }

    // ---------------------------------------------------------------------------------------------
    // Account status and bundles
    // ---------------------------------------------------------------------------------------------

    private List<UserBundle> userBundles(Activation activation) {
        return userBundles.computeIfAbsent(user(activation), k -> new ArrayList<UserBundle>());
    }

    /**
     * The account's subscription plan (active), or none for a device; no free credits; the bundles
     * the user bought.
     */
    private void subscriptionStatus(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        String planId = activation.account == null ? "" : activation.account.plan;
        String planName = "";
        for (Element plan : data.plans) {
            if (planId.equals(text(plan, "product-id"))) {
                planName = text(plan, "subscription-name");
            }
        }
        out.append("<account-status subscription-plan=\"").append(esc(planName))
                .append("\" subscription-id=\"").append(esc(planId))
                .append("\" subscription-status=\"").append(planId.isEmpty() ? 0 : 1).append('"')
                .append(" remaining-free-credits=\"0\" trial=\"0\" is-unlimited-account=\"0\"")
                .append(" allow-bookmarks=\"0\" max-bookmarks=\"0\" />");
        String now = LocalDateTime.now(ZoneOffset.UTC).format(TIME);
        out.append("<bundles>");
        for (UserBundle bundle : userBundles(activation)) {
            out.append("<bundle bundle-id=\"").append(esc(bundle.bundle.getAttribute("product-id")))
                    .append("\" user-bundle-id=\"").append(bundle.id)
                    .append("\" issue-start-date=\"").append(bundle.start)
                    .append("\" issue-finish-date=\"").append(bundle.end)
                    .append("\" finish-date=\"").append(bundle.end.atTime(23, 59, 59).format(TIME))
                    .append("\" current-server-time=\"").append(now)
                    .append("\" is-free-trial-bundle=\"0\" />");
        }
        out.append("</bundles>");
    }

    /**
     * A bundle's price (confirmed 0) or its purchase (confirmed 1), which stays unpaid unless a test
     * called setBundlePaid for the bundle.
     */
    private void purchaseBundle(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        String productId = value(text(request, "product-id"));
        Element bundle = data.bundles.get(productId);
        if (bundle == null) {
            throw new Fault(100, "No bundle " + productId);
        }
        Map<String, String> itemPrices = new LinkedHashMap<>();
        Element items = ServerData.first(bundle, "cids");
        for (Element item : ServerData.children(items, "item")) {
            itemPrices.put(item.getAttribute("cid"), item.getAttribute("price"));
        }
        boolean flexible = "1".equals(bundle.getAttribute("is-flexible"));
        List<String> cids = flexible ? texts(request, "cid") : new ArrayList<>(itemPrices.keySet());
        for (String cid : cids) {
            if (!itemPrices.containsKey(cid)) {
                throw new Fault(6, "Cannot find specified issue. Issue is removed from catalog");
            }
        }

        StringBuilder prices = new StringBuilder();
        if (flexible) {
            BigDecimal full = BigDecimal.ZERO;
            for (String cid : cids) {
                full = full.add(new BigDecimal(itemPrices.get(cid)));
            }
            BigDecimal discount = full.multiply(new BigDecimal(bundle.getAttribute("discount-percent")))
                    .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            prices.append(tag("full-price", money(full)))
                    .append(tag("discount", money(discount)))
                    .append(tag("adjusted-price", money(full.subtract(discount))));
        } else {
            prices.append(tag("price", bundle.getAttribute("bundle-price")));
        }

        if (!"1".equals(text(request, "confirmed"))) {
            out.append(tag("status", "OK")).append(prices);
        } else if (paidBundles.contains(productId)) {
            UserBundle bought = new UserBundle();
            bought.id = ++counter;
            bought.bundle = bundle;
            bought.cids = cids;
            bought.start = LocalDate.now(ZoneOffset.UTC);
            bought.end = bought.start.plusMonths(1);
            userBundles(activation).add(bought);
            out.append(tag("status", "OK: " + bought.id)).append(prices);
        } else {
            out.append(tag("status", "credit card required"));
        }
    }

    private void getUserBundles(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        for (UserBundle bundle : userBundles(activation)) {
            out.append("<bundle-products>")
                    .append(tag("user-product-id", String.valueOf(bundle.id)))
                    .append(tag("product-id", bundle.bundle.getAttribute("product-id")))
                    .append(tag("product-name", bundle.bundle.getAttribute("product-name")))
                    .append(tag("status", "Active"))
                    .append(tag("renew-date", bundle.end.toString()));
            if ("1".equals(bundle.bundle.getAttribute("is-flexible"))) {
                out.append("<flexible-cids>");
                for (String cid : bundle.cids) {
                    out.append(tag("cid", cid));
                }
                out.append("</flexible-cids>");
            }
            out.append("</bundle-products>");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Articles: listening, votes, sharing and bookmarks
    // ---------------------------------------------------------------------------------------------

    private static LocalDate issueDate(ServerData.Title title, String text) throws Fault {
        try {
            LocalDate date = LocalDate.parse(value(text));
            if (title.issues.contains(date)) {
                return date;
            }
        } catch (RuntimeException ignored) {
        }
        throw new Fault(6, "Cannot find specified issue. Issue is removed from catalog");
    }

    /** The issue's article with this short id, long id or layout id. */
    private static ServerData.Article article(ServerData.Title title, String id) throws Fault {
        for (ServerData.Article article : title.articles) {
            if (article.id.equals(id) || article.key.equals(id) || article.aid.equalsIgnoreCase(value(id))) {
                return article;
            }
        }
        throw new Fault(100, "No article " + id);
    }

    private Map<String, Integer> votes(ServerData.Title title, LocalDate date, ServerData.Article article) {
        return votes.computeIfAbsent(title.cid + "/" + date + "/" + article.id, k -> new HashMap<String, Integer>());
    }

    /** The user's vote (0 for none), then the like and the hate counts. */
    private int[] voteCounts(Map<String, Integer> byUser, Activation activation) {
        int[] counts = new int[3];
        Integer own = activation == null ? null : byUser.get(user(activation));
        counts[0] = own == null ? 0 : own;
        for (int vote : byUser.values()) {
            counts[vote > 0 ? 1 : 2]++;
        }
        return counts;
    }

    /**
     * The issue's articles by section, in page order, with their pages, votes and audio. An unpaid
     * title's issue is limited: radio-free-articles play in full, others for radio-free-play-seconds.
     */
    private void radio(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, false);
        ServerData.Title title = knownTitle(text(request, "cid"));
        LocalDate date = issueDate(title, text(request, "issueDate"));
        boolean paid = paidCids.contains(title.cid);
        out.append("<issue free-play-duration=\"").append(paid ? 0 : data.radioFreePlaySeconds)
                .append("\" free-articles=\"").append(paid ? 0 : data.radioFreeArticles)
                .append("\" vote-disabled=\"").append(activation == null ? 1 : 0).append("\" />")
                .append(tag("page-image-url", base + "/thumbnail?cid=" + title.cid + "&date=" + date.format(ISSUE_ID_DATE)));
        int pages = title.articles.isEmpty() ? 0 : title.articles.get(title.articles.size() - 1).page;
        out.append("<pages>");
        for (int page = 1; page <= pages; page++) {
            out.append("<page page-number=\"").append(page).append("\" page-name=\"").append(page)
                    .append("\" page-width=\"").append(PAGE_WIDTH).append("\" page-height=\"").append(PAGE_HEIGHT).append("\" />");
        }
        out.append("</pages><sections>");
        String section = null;
        for (ServerData.Article article : title.articles) {
            if (!article.section.equals(section)) {
                out.append(section == null ? "" : "</articles></section>")
                        .append("<section name=\"").append(esc(article.section)).append("\"><articles>");
                section = article.section;
            }
            int[] counts = voteCounts(votes(title, date, article), activation);
            out.append("<article article-id=\"").append(esc(article.id))
                    .append("\" article-id-long=\"").append(esc(article.key))
                    .append("\" article-key=\"").append(esc(article.key))
                    .append("\" title=\"").append(esc(article.title))
                    .append("\" article-x=\"").append(article.rect[0]).append("\" article-y=\"").append(article.rect[1])
                    .append("\" article-width=\"").append(article.rect[2]).append("\" article-height=\"").append(article.rect[3])
                    .append("\" page-number=\"").append(article.page)
                    .append("\" article-audio-url=\"").append(esc(base + "/audio/" + title.cid + "/" + date.format(ISSUE_ID_DATE) + "/" + article.id))
                    .append("\" user-vote=\"").append(counts[0])
                    .append("\" like-it-votes=\"").append(counts[1])
                    .append("\" hate-it-votes=\"").append(counts[2]).append("\" />");
        }
        out.append(section == null ? "" : "</articles></section>").append("</sections>");
    }

    /** Whether the issue (cid, yyyyMMdd) has an article with this short id: its audio is served. */
    synchronized boolean hasArticle(String cid, String date, String id) {
        ServerData.Title title = data.titles.get(cid);
        try {
            article(title, id);
            return title.issues.contains(LocalDate.parse(date, ISSUE_ID_DATE));
        } catch (Fault | RuntimeException e) {
            return false;
        }
    }

    /** The user's vote on an article (1 like, -1 hate, 0 withdrawn); answers the counts after it. */
    private void vote(Element request, StringBuilder out) throws Fault {
        Activation activation = auth(request, true);
        ServerData.Title title = knownTitle(text(request, "cid"));
        LocalDate date = issueDate(title, text(request, "issue-date"));
        ServerData.Article article = article(title, text(request, "articleid"));
        String vote = value(text(request, "vote"));
        Map<String, Integer> byUser = votes(title, date, article);
        if (vote.equals("1") || vote.equals("-1")) {
            byUser.put(user(activation), Integer.parseInt(vote));
        } else if (vote.equals("0")) {
            byUser.remove(user(activation));
        } else {
            throw new Fault(1, "Unable to parse vote");
        }
        int[] counts = voteCounts(byUser, activation);
        out.append(tag("user-vote", String.valueOf(counts[0])))
                .append(tag("like-it-votes", String.valueOf(counts[1])))
                .append(tag("hate-it-votes", String.valueOf(counts[2])));
    }

    /** The article a share or bookmark names: its title, issue date and layout article id. */
    private Bookmark sharedArticle(Element request) throws Fault {
        auth(request, true);
        Bookmark shared = new Bookmark();
        shared.title = knownTitle(text(request, "cid"));
        shared.date = issueDate(shared.title, text(request, "issue-date"));
        shared.article = article(shared.title, text(request, "article-id"));
        return shared;
    }

    /** A post of an article to a social network or reading service: result-code 0 when it is sent. */
    private void share(Element request, StringBuilder out) throws Fault {
        sharedArticle(request);
        out.append(tag("result-code", "0"));
    }

    private void createBookmark(Element request, StringBuilder out) throws Fault {
        Bookmark bookmark = sharedArticle(request);
        long id = ++counter;
        bookmarks.put(id, bookmark);
        out.append(tag("result-code", "0")).append(tag("bookmark-link", base + "/bookmarks/" + id));
    }

    /** The page a bookmark link shows: the article's title and issue, or null for no such bookmark. */
    synchronized String bookmarkPage(String id) {
        Bookmark bookmark;
        try {
            bookmark = bookmarks.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            bookmark = null;
        }
        return bookmark == null ? null : "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(bookmark.article.title)
                + "</title></head><body><h1>" + esc(bookmark.article.title) + "</h1><p>" + esc(bookmark.title.title) + ", "
                + bookmark.date + ", page " + bookmark.article.page + "</p></body></html>";
    }

    /** A gift of access (an install referrer's jwt, or an activation device id): accepted when given. */
    private void giftedAccess(Element request, StringBuilder out) throws Fault {
        auth(request, true);
        String token = value(text(request, "jwt"));
        if (token.isEmpty()) {
            token = value(text(request, "activation-device-id"));
        }
        if (token.isEmpty()) {
            throw new Fault(1, "No gift token");
        }
        out.append(tag("status", "OK"));
    }

    /**
     * JSON auth/RecoverPassword, {"logonName":...}: the instructions are "sent" to a known account
     * (its logon name is answered), and null (refused) for an unknown one.
     */
    synchronized String recoverPassword(String logonName) {
        ServerData.Account account = logonName == null ? null : accounts.get(logonName.trim().toLowerCase(Locale.US));
        return account == null ? null : "{\"LogonName\":\"" + account.userName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    // ---------------------------------------------------------------------------------------------
    // XML helpers
    // ---------------------------------------------------------------------------------------------

    /** First element with this name below scope (any depth), or null. */
    private static Element find(Element scope, String name) {
        if (scope == null) {
            return null;
        }
        NodeList list = scope.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** Trimmed text of the first element with this name below scope, or null when there is none. */
    private static String text(Element scope, String name) {
        Element element = find(scope, name);
        return element == null ? null : element.getTextContent().trim();
    }

    private static List<String> texts(Element scope, String name) {
        List<String> result = new ArrayList<>();
        NodeList list = scope.getElementsByTagName(name);
        for (int i = 0; i < list.getLength(); i++) {
            result.add(list.item(i).getTextContent().trim());
        }
        return result;
    }

    private static String value(String text) {
        return text == null ? "" : text;
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b & 0xff));
        }
        return key.toString();
    }

    static String tag(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    /** An element of a data file, as it is: attributes, child elements and text. */
    private static void write(StringBuilder out, Element element) {
        out.append('<').append(element.getNodeName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            out.append(' ').append(attribute.getNodeName()).append("=\"").append(esc(attribute.getNodeValue())).append('"');
        }
        out.append('>');
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                write(out, (Element) n);
            } else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().trim().isEmpty()) {
                out.append(esc(n.getNodeValue().trim()));
            }
        }
        out.append("</").append(element.getNodeName()).append('>');
    }

    static String esc(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(ch);
            }
        }
        return out.toString();
    }
}
