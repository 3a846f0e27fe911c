package net.zalberia.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionFinishBatchLaunch;
import com.dropbox.core.v2.files.UploadSessionFinishBatchResult;
import com.dropbox.core.v2.files.UploadSessionFinishBatchResultEntry;
import com.dropbox.core.v2.files.UploadSessionFinishError;
import com.dropbox.core.v2.files.UploadSessionLookupError;
import com.dropbox.core.v2.files.UploadSessionOffsetError;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.sharing.FileLinkMetadata;
import com.dropbox.core.v2.sharing.LinkPermissions;
import com.dropbox.core.v2.sharing.ListSharedLinksResult;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for Dropbox's API server (API v2 on api.dropboxapi.com and content.dropboxapi.com), as
 * the SDK's transport: DropboxDataSource hands it to DbxRequestConfig when the system property
 * dropbox.folder names a folder, which holds the account's files. It answers only the routes the
 * app calls, in the JSON the SDK parses (written with the SDK's own model classes), doing the work
 * on that folder. Like Dropbox it accepts only a token it has granted and not revoked, and answers
 * 401 invalid_access_token to any other. A shared link is the file: URL of the file in the folder.
 */
public class DropboxServer extends HttpRequestor {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> LINKS = ConcurrentHashMap.newKeySet();
    private static final Map<String, ByteArrayOutputStream> SESSIONS = new ConcurrentHashMap<>();
    /** Small pages, so that list_folder/continue runs too. */
    private static final int PAGE = 2;

    private final File folder;

    public DropboxServer(File folder) {
        this.folder = folder;
    }

    /** The sign-in service's part: the token it hands to the app is one this server accepts. */
    public static void grant(String token) {
        TOKENS.add(token);
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        // Throws for any GET, where the SDK's own requestors would send it; Dropbox API v2 calls
        // are all POSTs.
        throw new UnsupportedOperationException(url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        throw new UnsupportedOperationException(url);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return answer(url.substring(url.indexOf("/2/") + 3), headers, body.toByteArray());
            }
        };
    }

    private Response answer(String route, Iterable<Header> headers, byte[] body) throws IOException {
        String token = "";
        String arg = new String(body, UTF_8);
        for (Header header : headers) {
            if (header.getKey().equals("Authorization"))
                token = header.getValue().replace("Bearer ", "");
            if (header.getKey().equals("Dropbox-API-Arg"))
                arg = header.getValue();
        }
        if (!TOKENS.contains(token))
            return json(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");

        Map<String, List<String>> args = fields(arg);
        String path = first(args, "path");
        File file = new File(folder, path);
        switch (route) {
            case "users/get_current_account":
                // Answers the same fixed account for every granted token, unlike Dropbox, which
                // answers with the token's own user.
                return json(200, new FullAccount("dbid:" + "0".repeat(35), new Name("Stand", "In", "Stand", "Stand In", "SI"),
                        "stand-in@localhost", true, false, "en", file.toURI().toString(), false, AccountType.BASIC,
                        new UserRootInfo("1", "1")).toString());
            case "auth/token/revoke":
                TOKENS.remove(token);
                return json(200, "null");
            case "files/list_folder":
                // Lists only the folder's direct children, in name order, whatever the recursive
                // argument asks, where Dropbox can list a whole tree.
                return file.isDirectory() ? page(path, 0) : notFound("path");
            case "files/list_folder/continue":
                // The cursor is readable, unlike Dropbox's opaque one: it is the next offset and
                // the path, as "2:/docs", split at the first colon only, and is not checked.
                String[] cursor = first(args, "cursor").split(":", 2);
                return page(cursor[1], Integer.parseInt(cursor[0]));
            case "files/get_metadata":
                return file.exists() ? json(200, metadata(path).toString()) : notFound("path");
            case "files/download":
                if (!file.isFile())
                    return notFound("path");
                return new Response(200, new FileInputStream(file), Map.of("dropbox-api-result", List.of(metadata(path).toString())));
            case "files/upload":
                // Always overwrites, whatever the mode argument says; Dropbox's default add mode
                // would not replace a different file already at the path.
                return json(200, write(path, body).toString());
            case "files/upload_session/start":
                String id = UUID.randomUUID().toString();
                SESSIONS.put(id, new ByteArrayOutputStream());
                SESSIONS.get(id).write(body);
                return json(200, new UploadSessionStartResult(id).toString());
            case "files/upload_session/append_v2":
                ByteArrayOutputStream session = SESSIONS.get(first(args, "session_id"));
                if (session == null)
                    return error("not_found/", "{\".tag\":\"not_found\"}");
                if (session.size() != Long.parseLong(first(args, "offset")))
                    return error("incorrect_offset/", "{\".tag\":\"incorrect_offset\",\"correct_offset\":" + session.size() + "}");
                session.write(body);
                return json(200, "null");
            case "files/upload_session/finish_batch":
                List<UploadSessionFinishBatchResultEntry> entries = new ArrayList<>();
                for (int i = 0; i < args.getOrDefault("session_id", List.of()).size(); i++) {
                    byte[] bytes = SESSIONS.remove(args.get("session_id").get(i)).toByteArray();
                    entries.add(bytes.length != Long.parseLong(args.get("offset").get(i))
                            ? UploadSessionFinishBatchResultEntry.failure(UploadSessionFinishError.lookupFailed(
                                    UploadSessionLookupError.incorrectOffset(new UploadSessionOffsetError(bytes.length))))
                            : UploadSessionFinishBatchResultEntry.success(write(args.get("path").get(i), bytes)));
                }
                // Completes at once, where Dropbox's finish_batch may answer with an async job id
                // that the caller must poll.
                return json(200, UploadSessionFinishBatchLaunch.complete(new UploadSessionFinishBatchResult(entries)).toString());
            case "files/delete":
                if (!file.exists())
                    return notFound("path_lookup");
                String deleted = metadata(path).toString();
                FileUtils.forceDelete(file);
                return json(200, deleted);
            case "files/move":
                String to = first(args, "to_path");
                if (!new File(folder, first(args, "from_path")).exists())
                    return notFound("from_lookup");
                new File(folder, to).getParentFile().mkdirs();
                Files.move(new File(folder, first(args, "from_path")).toPath(), new File(folder, to).toPath());
                return json(200, metadata(to).toString());
            case "sharing/list_shared_links":
                return json(200, new ListSharedLinksResult(LINKS.contains(file.getPath()) ? List.of(link(path)) : List.of(), false).toString());
            case "sharing/create_shared_link_with_settings":
                // Creating a link for the same file again answers the same link, where Dropbox
                // answers 409 shared_link_already_exists; the settings are ignored.
                LINKS.add(file.getPath());
                return json(200, link(path).toString());
            default:
                return json(400, "Unknown API route: " + route);
        }
    }

    /** Each scalar value of the JSON by its field name, in order (finish_batch has one per entry). */
    private static Map<String, List<String>> fields(String json) throws IOException {
        Map<String, List<String>> fields = new HashMap<>();
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            for (JsonToken token = parser.nextToken(); token != null; token = parser.nextToken())
                if (token.isScalarValue() && parser.currentName() != null)
                    fields.computeIfAbsent(parser.currentName(), name -> new ArrayList<>()).add(parser.getText());
        }
        return fields;
    }

    private static String first(Map<String, List<String>> args, String name) {
        return args.containsKey(name) ? args.get(name).get(0) : "";
    }

    private Response page(String path, int from) {
        String[] names = new File(folder, path).list();
        Arrays.sort(names);
        List<Metadata> entries = new ArrayList<>();
        for (int i = from; i < Math.min(from + PAGE, names.length); i++)
            entries.add(metadata(path + "/" + names[i]));
        return json(200, new ListFolderResult(entries, (from + PAGE) + ":" + path, from + PAGE < names.length).toString());
    }

    /** Times go to the second, as Dropbox gives them; the server's time is the file's own. */
    private Metadata metadata(String path) {
        File file = new File(folder, path);
        if (file.isDirectory())
            return new FolderMetadata(file.getName(), "id:" + path, path.toLowerCase(), path, null, null, null, null, null);
        Date modified = new Date(file.lastModified() / 1000 * 1000);
        return new FileMetadata(file.getName(), "id:" + path, modified, modified, String.format("%09x", file.lastModified()),
                file.length(), path.toLowerCase(), path, null, null, null, null, null, true, null, null, null, null, null);
    }

    private FileMetadata write(String path, byte[] bytes) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return (FileMetadata) metadata(path);
    }

    private FileLinkMetadata link(String path) {
        FileMetadata file = (FileMetadata) metadata(path);
        return new FileLinkMetadata(new File(folder, path).toURI().toString(), file.getName(),
                new LinkPermissions(false, List.of(), false, false, false, false, true, false, false),
                file.getClientModified(), file.getServerModified(), file.getRev(), file.getSize());
    }

    private static Response notFound(String tag) {
        return error(tag + "/not_found/", "{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}");
    }

    private static Response error(String summary, String error) {
        return json(409, "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}");
    }

    private static Response json(int status, String body) {
        return new Response(status, new ByteArrayInputStream(body.getBytes(UTF_8)), Map.of());
    }
}
