/*
 * Part of the stand-in delivery server (see DeliveryServer): reads its data folder (stubs/server/data):
 * the service name, the catalog (titles with their countries, languages, categories, groups and issue
 * dates), the accounts, bundles, subscription plans and config values, and zips the resource packages.
 */
package com.evsanor.pressreader.android.stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

final class ServerData {

    static final class Title {
        String cid;
        String title;
        String type;
        String language;
        String languageIso;
        String country;
        String region;
        List<String> categories;
        String group;
        String rate;
        String schedule;
        String media;
        String price;
        String currency;
        int color;
        /** Issue dates, oldest first. */
        TreeSet<LocalDate> issues;
        String parentCid;
        /** The articles of each of its issues, in page order; the last one's page is the page count. */
        List<Article> articles;
    }

    static final class Article {
        String id;
        String key;
        String aid;
        String section;
        int page;
        /** x, y, width, height in page units. */
        String[] rect;
        String title;
    }

    static final class Country {
        String iso;
        String name;
        /** The region elements (name, display-name). */
        List<Element> regions;
    }

    static final class Account {
        String userName;
        String password;
        String firstName;
        String lastName;
        /** ISO code. */
        String country;
        /** Product id of its subscription plan, or "" for none. */
        String plan;
    }

    final File dir;
    final String serviceName;
    final String[] creditCards;
    final int radioFreeArticles;
    final int radioFreePlaySeconds;
    final String featured;
    final int groupMinItems;
    /** Top-level category elements of titles.xml; nested ones are their sub-categories. */
    final List<Element> categories;
    final Map<String, Country> countries = new LinkedHashMap<>();
    final List<String> groups = new ArrayList<>();
    final Map<String, Title> titles = new LinkedHashMap<>();
    final List<Account> accounts = new ArrayList<>();
    /** Bundle elements of bundles.xml by product-id. */
    final Map<String, Element> bundles = new LinkedHashMap<>();
    /** Subscription elements of subscription-plans.xml. */
    final List<Element> plans;
    /** get-config values: name, then value with ${server} still in it. */
    final List<String[]> config = new ArrayList<>();
    /** Resource package name to version, in the order of packages.properties. */
    final Map<String, String> packageVersions = new LinkedHashMap<>();
    /** Resource package name to its zip. */
    final Map<String, byte[]> packageZips = new LinkedHashMap<>();

    ServerData(File dir) throws IOException {
        this.dir = dir;

        Properties service = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "service.properties"))) {
            service.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        serviceName = service.getProperty("service-name").trim();
        creditCards = service.getProperty("credit-cards", "").split(",");
        radioFreeArticles = Integer.parseInt(service.getProperty("radio-free-articles").trim());
        radioFreePlaySeconds = Integer.parseInt(service.getProperty("radio-free-play-seconds").trim());

        Element catalog = read("titles.xml");
        featured = catalog.getAttribute("featured");
        groupMinItems = Integer.parseInt(catalog.getAttribute("group-min-items"));
        categories = children(first(catalog, "categories"), "category");
        for (Element c : children(first(catalog, "countries"), "country")) {
            Country country = new Country();
            country.iso = c.getAttribute("iso");
            country.name = c.getAttribute("name");
            country.regions = children(c, "region");
            countries.put(country.iso, country);
        }
        for (Element g : children(first(catalog, "groups"), "group")) {
            groups.add(g.getAttribute("name"));
        }
        for (Element t : children(catalog, "title")) {
            Title title = new Title();
            title.cid = t.getAttribute("cid");
            title.title = t.getAttribute("title");
            title.type = t.getAttribute("type");
            title.language = t.getAttribute("language");
            title.languageIso = t.getAttribute("language-iso");
            title.country = t.getAttribute("country");
            title.region = t.getAttribute("region");
            title.categories = list(t.getAttribute("categories"));
            title.group = t.getAttribute("group");
            title.rate = t.getAttribute("rate");
            title.schedule = t.getAttribute("schedule");
            title.media = t.getAttribute("media");
            title.price = t.getAttribute("price");
            title.currency = t.getAttribute("currency");
            title.color = Integer.parseInt(t.getAttribute("color"), 16);
            title.issues = new TreeSet<>();
            for (String date : list(t.getAttribute("issues"))) {
                title.issues.add(LocalDate.parse(date));
            }
            title.parentCid = t.hasAttribute("parent-cid") ? t.getAttribute("parent-cid") : title.cid;
            title.articles = new ArrayList<>();
            for (Element a : children(t, "article")) {
                Article article = new Article();
                article.id = a.getAttribute("id");
                article.key = a.getAttribute("key");
                article.aid = a.getAttribute("aid");
                article.section = a.getAttribute("section");
                article.page = Integer.parseInt(a.getAttribute("page"));
                article.rect = a.getAttribute("rect").trim().split("\\s+");
                article.title = a.getAttribute("title");
                title.articles.add(article);
            }
            titles.put(title.cid, title);
        }

        for (Element a : children(read("accounts.xml"), "account")) {
            Account account = new Account();
            account.userName = a.getAttribute("user-name");
            account.password = a.getAttribute("password");
            account.firstName = a.getAttribute("first-name");
            account.lastName = a.getAttribute("last-name");
            account.country = a.getAttribute("country");
            account.plan = a.getAttribute("plan");
            accounts.add(account);
        }

        for (Element b : children(read("bundles.xml"), "bundle")) {
            bundles.put(b.getAttribute("product-id"), b);
        }
        plans = children(read("subscription-plans.xml"), "subscription");
        for (Element s : children(read("config.xml"), "string")) {
            config.add(new String[] {s.getAttribute("name"), s.getTextContent()});
        }

        // The packages' files are the app's own, which the build also bundles as its offline copies.
        File resources = new File(dir, "../../../src/main/resource-packages");
        for (String line : Files.readAllLines(new File(dir, "packages.properties").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            packageVersions.put(name, line.substring(eq + 1).trim());
            packageZips.put(name, zip(new File(resources, name)));
        }
    }

    File pages() {
        return new File(dir, "pages");
    }

    private Element read(String name) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setIgnoringComments(true);
            Document document = factory.newDocumentBuilder().parse(new File(dir, name));
            return document.getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to read " + name, e);
        }
    }

    static Element first(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Direct child elements with this name. */
    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    private static List<String> list(String commaList) {
        if (commaList == null || commaList.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (String item : commaList.split(",")) {
            result.add(item.trim());
        }
        return result;
    }

    /** The folder's files as a zip, with paths relative to the folder. */
    private static byte[] zip(File folder) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("No resource folder " + folder);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zip.closeEntry();
                add(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
