/*
 * Scans the mods folder once, when the library is built. Each subfolder or .iro file becomes a
 * Mod, named from its mod.xml when it has one, with option defaults and FFNx entries. The mods are
 * sorted by id, then profile.xml reorders them. Mods it lists come first in its order, with its
 * enabled flag and option values, and the rest follow in name order, disabled. save writes the
 * current order, flags and chosen options back to profile.xml.
 */
package com.velrilix;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** The mods in {@code <root>/mods}: each folder and each .iro file, in the order of
 *  mods/profile.xml, then by name. profile.xml keeps that order, which mods are enabled
 *  and the option values chosen. */
final class ModLibrary {

    static final class Mod {
        /** The folder or file name under mods/, as profile.xml names it. */
        String id;
        /**
         * The Name in mod.xml when it isn't blank; otherwise the id.
         */
        String name;
        boolean enabled;
        /** Why the mod's mod.xml could not be read; null when it could. */
        String error;
        /** FFNx options: [key, value] or [key, value, "ID=VALUE" condition]. */
        final List<String[]> ffnx = new ArrayList<>();
        /**
         * Option defaults from mod.xml, keyed by option id. options holds the values chosen in
         * profile.xml, which take precedence in optionsMatch.
         */
        final Map<String, String> defaults = new LinkedHashMap<>();
        final Map<String, String> options = new LinkedHashMap<>();

        /** True for no condition, or when the option's value (chosen, else default) equals
         *  the one the condition names. */
        boolean optionsMatch(String when) {
            if (when == null || when.isEmpty())
                return true;
            int eq = when.indexOf('=');
            // Without '=', eq is -1, so the id and the expected value are both the whole
            // condition: "HD" is true only when option HD's value is "HD". "music=orch" is true
            // when the chosen value, or failing that the default, is "orch".
            String id = eq < 0 ? when : when.substring(0, eq);
            String value = options.containsKey(id) ? options.get(id) : defaults.get(id);
            return value != null && value.equals(when.substring(eq + 1));
        }
    }

    final File dir;
    final List<Mod> mods = new ArrayList<>();

    ModLibrary(File root) {
        dir = new File(root, "mods");
        List<Mod> found = new ArrayList<>();
        File[] kids = dir.listFiles();
        if (kids != null)
            for (File f : kids)
                if (f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(".iro"))
                    found.add(read(f));
        // Case-insensitive by id; mods that profile.xml doesn't list keep this order at the end.
        found.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
        try {
            for (Element e : elements(parse(new File(dir, "profile.xml")).getElementsByTagName("Mod")))
                for (Mod m : found)
                    if (m.id.equals(e.getAttribute("id"))) {
                        m.enabled = Boolean.parseBoolean(e.getAttribute("enabled"));
                        for (Element o : elements(e.getElementsByTagName("Option")))
                            m.options.put(o.getAttribute("id"), o.getAttribute("value"));
                        mods.add(m);
                        found.remove(m);
                        break;
                    }
        } catch (Exception noProfile) { /* every mod in name order, disabled */ }
        mods.addAll(found);
    }

    private static Mod read(File f) {
        Mod m = new Mod();
        m.id = m.name = f.getName();
        File info = new File(f, "mod.xml");
        // A .iro file, or a folder without mod.xml, keeps its file name and gets no options or
        // FFNx entries.
        if (!info.isFile())
            return m;
        try {
            Document d = parse(info);
            NodeList name = d.getElementsByTagName("Name");
            if (name.getLength() > 0 && !name.item(0).getTextContent().trim().isEmpty())
                m.name = name.item(0).getTextContent().trim();
            // getElementsByTagName searches the whole document, so Option and FFNx elements count
            // wherever they are nested.
            for (Element o : elements(d.getElementsByTagName("Option")))
                m.defaults.put(o.getAttribute("id"), o.getAttribute("default"));
            for (Element o : elements(d.getElementsByTagName("FFNx")))
                m.ffnx.add(o.hasAttribute("when")
                        ? new String[]{o.getAttribute("key"), o.getAttribute("value"), o.getAttribute("when")}
                        : new String[]{o.getAttribute("key"), o.getAttribute("value")});
        } catch (Exception e) {
            // The mod is still listed, carrying this error, so the launcher can show why.
            m.error = "mod.xml can't be read: " + e.getMessage();
        }
        return m;
    }

    private static List<Element> elements(NodeList list) {
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++)
            out.add((Element) list.item(i));
        return out;
    }

    private static Document parse(File f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    /** Writes profile.xml: the order, enabled and chosen options of every mod. */
    void save() throws IOException {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element profile = d.createElement("Profile");
            d.appendChild(profile);
            for (Mod m : mods) {
                Element e = d.createElement("Mod");
                e.setAttribute("id", m.id);
                e.setAttribute("enabled", Boolean.toString(m.enabled));
                for (Map.Entry<String, String> o : m.options.entrySet()) {
                    Element c = d.createElement("Option");
                    c.setAttribute("id", o.getKey());
                    c.setAttribute("value", o.getValue());
                    e.appendChild(c);
                }
                profile.appendChild(e);
            }
            // Creates the mods folder if it doesn't exist yet, so the write has somewhere to go.
            dir.mkdirs();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(d), new StreamResult(new File(dir, "profile.xml")));
        } catch (Exception e) {
            // Parser and transformer failures are rewrapped, so callers handle only IOException.
            throw new IOException("cannot write the mod profile: " + e.getMessage(), e);
        }
    }
}
