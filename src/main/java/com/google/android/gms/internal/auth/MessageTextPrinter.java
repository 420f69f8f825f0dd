/*
 * Renders a g3_2 message as indented text by reflection. c finds the message's getters, decides
 * which fields to print, and passes each name and value to a. a writes one line per value, or a
 * braced block for nested messages and map entries, and calls back into c for nested messages. b
 * produces indentation from the shared space array, and each nesting level adds two spaces.
 */
package com.google.android.gms.internal.auth;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import escaping.TextEscaper;

/**
 * Prints messages as indented text by reflecting over their accessor methods.
 */
public final class MessageTextPrinter {
    /**
     * 80 spaces reused for indentation. b() appends them in chunks of at most 80, so any depth
     * works.
     */
    public static final char[] a = new char[80];

    static {
        Arrays.fill(a, ' ');
    }

    /**
     * Appends one field at indent i. Lists and maps recurse per element under the same name, so a
     * repeated field prints one line per item and a map one key/value block per entry.
     */
    public static void a(StringBuilder sb, int i, String str, Object obj) {
        // str2 holds the printed name; it changes only in the camel-to-snake step below.
        String str2 = str;
        Iterator it;
        // An empty list prints nothing at all, not even the field name.
        if (obj instanceof List) {
            it = ((List) obj).iterator();
            while (it.hasNext()) {
                Object next = it.next();
                // Each element keeps the same indent and name, so a getTagsList returning two
                // items prints two tags lines.
                a(sb, i, str, next);
            }
            return;
        } else if (obj instanceof Map) {
            it = ((Map) obj).entrySet().iterator();
            while (it.hasNext()) {
                Object next2 = it.next();
                a(sb, i, str, next2);
            }
            return;
        } else {
            // Every item starts on a new line, so the output begins with a newline.
            sb.append('\n');
            b(sb, i);
            // An empty name skips the conversion, leaving only the separator after the indent.
            if (!str2.isEmpty()) {
                // Converts the camel-case accessor name to snake case.
                StringBuilder sb2 = new StringBuilder();
                // For example, "UserId" becomes "user_id". Every uppercase letter after the first
                // gets an underscore, so "URL" becomes "u_r_l".
                sb2.append(Character.toLowerCase(str2.charAt(0)));
                for (int i2 = 1; i2 < str2.length(); i2++) {
                    char charAt = str2.charAt(i2);
                    if (Character.isUpperCase(charAt)) {
                        sb2.append("_");
                    }
                    sb2.append(Character.toLowerCase(charAt));
                }
                str2 = sb2.toString();
            }
            sb.append(str2);
            // The quotes around the escaped bytes are added here, not by the escaper.
            if (obj instanceof String) {
                sb.append(": \"");
                // Strings are encoded with l3_2.a and escaped like byte fields, so both print the
                // same way.
                sb.append(TextEscaper.escapeBytes(new s2_2(((String) obj).getBytes(l3_2.a))));
                sb.append('\"');
            } else if (obj instanceof t2_2) {
                sb.append(": \"");
                sb.append(TextEscaper.escapeBytes((t2_2) obj));
                sb.append('\"');
            } else if (obj instanceof g3_2) {
                sb.append(" {");
                c((g3_2) obj, sb, i + 2);
                sb.append("\n");
                b(sb, i);
                sb.append("}");
            } else if (obj instanceof Map.Entry) {
                sb.append(" {");
                Map.Entry entry = (Map.Entry) obj;
                // The indent is raised for key and value, then lowered by 2 again for the closing
                // brace.
                i += 2;
                a(sb, i, "key", entry.getKey());
                a(sb, i, "value", entry.getValue());
                sb.append("\n");
                b(sb, i - 2);
                sb.append("}");
            } else {
                // Anything else, such as a number, boolean, enum or null, prints through its
                // string form after ": ".
                sb.append(": ");
                sb.append(obj);
            }
        }
    }

    /**
     * For example, i = 170 appends 80, 80, then 10 spaces. Zero or negative i appends nothing.
     */
    public static void b(StringBuilder stringBuilder, int i) {
        while (i > 0) {
            char[] cArr = a;
            // Never more than the array length per append, so the slice stays in bounds.
            int min = i > cArr.length ? cArr.length : i;
            stringBuilder.append(cArr, 0, min);
            i -= min;
        }
    }

    /**
     * Fields are found from declared methods: setters by name, and public no-argument has/get
     * methods. The TreeMap sorts getters by name, so output is in alphabetical order, not field
     * order.
     */
    public static void c(g3_2 message, StringBuilder stringBuilder, int i) {
        // Setter names, used only to check that a getter has a matching setter.
        Set hashSet = new HashSet();
        // has-methods by name, used to decide whether a field counts as present.
        HashMap hashMap = new HashMap();
        TreeMap treeMap = new TreeMap();
        Method[] declaredMethods = message.getClass().getDeclaredMethods();
        for (Method method : declaredMethods) {
            // Names shorter than 3 characters cannot carry a set/has/get prefix.
            if (!Modifier.isStatic(method.getModifiers()) && method.getName().length() >= 3) {
                // Setters count whatever their visibility or parameter count.
                if (method.getName().startsWith("set")) {
                    hashSet.add(method.getName());
                } else if (Modifier.isPublic(method.getModifiers()) && method.getParameterTypes().length == 0) {
                    if (method.getName().startsWith("has")) {
                        hashMap.put(method.getName(), method);
                    } else if (method.getName().startsWith("get")) {
                        treeMap.put(method.getName(), method);
                    }
                }
            }
        }
        Iterator it = treeMap.entrySet().iterator();
        boolean endsWith;
        Method method2;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Map.Entry entry = (Map.Entry) it.next();
            // The field name after get, for example "UserId" from getUserId.
            String substring = ((String) entry.getKey()).substring(3);
            // A getter ending in List (but not OrBuilderList or plain getList) that returns
            // java.util.List prints as a repeated field without the suffix. For example,
            // getTagsList prints as tags.
            if (!substring.endsWith("List") || substring.endsWith("OrBuilderList") || substring.equals("List")) {
                endsWith = false;
            } else {
                method2 = (Method) entry.getValue();
                // A List-suffixed getter with another return type is not printed as repeated and
                // falls through to the checks below.
                if (method2 == null || !method2.getReturnType().equals(List.class)) {
                    endsWith = false;
                } else {
                    // The value comes from g3_2.c(method2, message), and the loop continues, so no
                    // later branch sees this getter.
                    a(stringBuilder, i, substring.substring(0, substring.length() - 4), g3_2.c(method2, message));
                    continue;
                }
            }
            // A public, non-deprecated getter ending in Map that returns java.util.Map prints
            // without the suffix. For example, getLabelsMap prints as labels.
            if (endsWith || !substring.endsWith("Map")) {
                endsWith = false;
            } else if (substring.equals("Map")) {
                endsWith = false;
            } else {
                method2 = (Method) entry.getValue();
                // A map getter that fails these checks leaves endsWith false and may still print
                // through the setter branch.
                if (method2 != null && method2.getReturnType().equals(Map.class) && !method2.isAnnotationPresent(Deprecated.class) && Modifier.isPublic(method2.getModifiers())) {
                    a(stringBuilder, i, substring.substring(0, substring.length() - 3), g3_2.c(method2, message));
                    endsWith = true;
                }
            }
            // Other getters print only if a matching setter exists. A getXBytes with a sibling
            // getX is skipped, so the string form is not printed twice.
            if (!endsWith && hashSet.contains("set".concat(substring))) {
                // For example, getNameBytes is skipped when getName also exists, but is printed
                // when it stands alone with a setNameBytes.
                if (!substring.endsWith("Bytes") || !treeMap.containsKey("get".concat(String.valueOf(substring.substring(0, substring.length() - 5))))) {
                    method2 = (Method) entry.getValue();
                    // Looks up the presence method under the same stripped name, such as
                    // hasUserId.
                    Method method4 = (Method) hashMap.get("has".concat(substring));
                    if (method2 != null) {
                        Object c = g3_2.c(method2, message);
                        // Without a has-method, default values are skipped.
                        if (method4 == null) {
                            // Each type has its own default: false, 0, +0.0, the empty string,
                            // t2_2.b, or enum ordinal 0.
                            if (c instanceof Boolean) {
                                if (!((Boolean) c).booleanValue()) {
                                    continue;
                                }
                            } else if (c instanceof Integer) {
                                if (((Integer) c).intValue() == 0) {
                                    continue;
                                }
                            } else if (c instanceof Float) {
                                // Raw bits are compared, so -0.0 still prints and only +0.0 counts
                                // as the default.
                                if (Float.floatToRawIntBits(((Float) c).floatValue()) == 0) {
                                    continue;
                                }
                            } else if (c instanceof Double) {
                                if (Double.doubleToRawLongBits(((Double) c).doubleValue()) == 0) {
                                    continue;
                                }
                            } else if (c instanceof String) {
                                if (c.equals("")) {
                                    continue;
                                }
                            } else if (c instanceof t2_2) {
                                if (c.equals(t2_2.b)) {
                                    continue;
                                }
                            } else if (c instanceof c4_2) {
                                // A c4_2 is skipped when it is the same object as its own zze()
                                // result.
                                if (c == ((c4_2) c).zze()) {
                                    continue;
                                }
                            } else if ((c instanceof Enum) && ((Enum) c).ordinal() == 0) {
                                continue;
                            }
                        } else if (!(((Boolean) g3_2.c(method4, message)).booleanValue())) {
                            continue;
                        }
                        // The stripped name goes to a, which converts it to snake case.
                        a(stringBuilder, i, substring, c);
                    }
                }
            }
        }
        if (message instanceof f3_2) {
            f3_2 extendableMessage = (f3_2) message;
            throw null;
        }
        // Unknown fields print under the stored tag shifted right by 3. For example, tag 26 prints
        // as 3.
        a5_2 unknownFields = message.zzc;
        // A message with no unknown-field record skips this step.
        if (unknownFields != null) {
            // Only the first a slots of the parallel arrays b, holding the tags, and c, holding
            // the values, are read.
            for (int i2 = 0; i2 < unknownFields.a; i2++) {
                a(stringBuilder, i, String.valueOf(unknownFields.b[i2] >>> 3), unknownFields.c[i2]);
            }
        }
    }
}
