/*
 * Runs a chat screen for the user stored in the "login_2" preferences and keeps it in sync with a
 * JSON chat API. Every network action (fetch, send, mark-as-read, edit, delete) posts to the
 * primary endpoint first and, after a Volley error, retries once on the fallback endpoint. A
 * polling loop refetches every 3 seconds and rebuilds the whole message list, and edits and
 * deletes trigger an immediate refetch. A sent message is added to the list locally once the
 * server confirms it. lastMessageId and isUserAtBottom are shared by these callbacks, and every
 * request is tagged with the activity so onDestroy can cancel the pending ones.
 */
package tesla3.ir.td740;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Every callback below runs on the main thread through Volley or the Handler, so fields such
     * as lastMessageId and isUserAtBottom are read and written without locking.
     */
    public class ChatActivity2 extends AppCompatActivity {

        /**
         * Each request method chooses between these two endpoints through its isFallback flag, so
         * a single operation reaches the fallback at most once.
         */
        private static final String URL_API_PRIMARY = "https://chat-server.example/api_chat.php";
        private static final String URL_API_FALLBACK = "https://backup.chat-server.example/api_chat.php";

        /**
         * The flag is written true in onCreate, after the login check passes, and false in
         * onDestroy, in the private preferences file named by PREFS_NAME.
         */
        private static final String KEY_CHAT_OPEN = "chat_open";
        private static final String PREFS_NAME = "chat_status_2";

        private EditText etMessage;
        private Button btnSend;
        private ScrollView scrollView;
        private LinearLayout llMessagesContainer;
        /**
         * Both values are trimmed on load. The serial identifies the conversation in each request
         * body or query string, and the token is sent as-is in the Authorization header.
         */
        private String serial, token;
        /**
         * This only grows: send confirmations and fetched messages raise it when their id is
         * larger, and nothing shown here lowers or resets it.
         */
        private int lastMessageId = 0;
        private RequestQueue requestQueue;
        private SharedPreferences chatPrefs;
        /**
         * This picks the sender label ("admin" or "user") for outgoing messages and decides which
         * bubbles count as the viewer's own.
         */
        private boolean isAdmin = false;

        // متغیر برای تشخیص موقعیت اسکرول
        private boolean isUserAtBottom = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_chat);

            // Missing credentials fall back to empty strings, which the guard below treats as
            // logged out.
            SharedPreferences loginPrefs = getSharedPreferences("login_2", MODE_PRIVATE);
            serial = loginPrefs.getString("username", "").trim();
            token = loginPrefs.getString("token", "").trim();
            String role = loginPrefs.getString("role", "user");
            isAdmin = "admin".equals(role);

            // This exits before chatPrefs and requestQueue are set. The onDestroy that follows
            // finish() skips them through its null checks, and markMessagesAsReadOnServer returns
            // early on the same empty values.
            if (serial.isEmpty() || token.isEmpty()) {
                Toast.makeText(this, "لطفا ابتدا وارد شوید", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            chatPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The chat is marked open only after the login check passes, so a rejected launch
            // never sets the flag.
            chatPrefs.edit().putBoolean(KEY_CHAT_OPEN, true).apply();

            // initViews must run first, because setupSafeArea and setupScrollListener both use
            // scrollView.
            initViews();
            setupSafeArea();
            setupScrollListener();

            // The queue must exist before the calls below, since every request method adds to it
            // directly.
            requestQueue = VolleyQueue.get(this);

            markMessagesAsReadOnServer();

            // The first fetch runs immediately, and startPolling schedules the next one 3000 ms
            // later.
            fetchMessages(false);
            startPolling();
        }

        /**
         * Recomputes isUserAtBottom on every scroll, so new content only pulls the view down when
         * the user was already near the end.
         */
        private void setupScrollListener() {
            // استفاده از OnScrollChangeListener برای ScrollView
            scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (llMessagesContainer != null) {
                    // محاسبه اینکه آیا کاربر در پایین لیست است یا نه
                    int lastChildBottom = llMessagesContainer.getHeight();
                    int currentScrollY = v.getScrollY();
                    int scrollViewHeight = v.getHeight();

                    // اگر فاصله تا پایین کمتر از 100 پیکسل باشد
                    if (lastChildBottom - currentScrollY - scrollViewHeight < 100) {
                        isUserAtBottom = true;
                    } else {
                        isUserAtBottom = false;
                    }
                }
            });
        }

        /**
         * Sends action "mark_as_read" with the serial. It is called when the screen opens and
         * again in onDestroy. Success and failure are only logged, and a primary failure builds a
         * single fallback request inline.
         */
        private void markMessagesAsReadOnServer() {
            if (serial.isEmpty() || token.isEmpty()) {
                return;
            }

            // JSONObject.put only throws for a null name or a non-finite number, so with these
            // string values the catch is not expected to run.
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("action", "mark_as_read");
                jsonBody.put("serial", serial);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest postReq = new JsonObjectRequest(Request.Method.POST, URL_API_PRIMARY, jsonBody,
                    response -> {
                        Log.d("ChatRead", "Messages marked as read successfully via POST");
                    },
                    error -> {
                        Log.e("ChatReadError", "Failed to mark as read via POST", error);
                        // The fallback reuses the same body and headers. Its failure is only
                        // logged, with no further retry.
                        JsonObjectRequest fallbackReq = new JsonObjectRequest(Request.Method.POST, URL_API_FALLBACK, jsonBody,
                                res -> Log.d("ChatRead", "Success via fallback"),
                                err -> Log.e("ChatReadError", "Failed via fallback too", err)
                        ) {
                            @Override
                            public Map<String, String> getHeaders() {
                                Map<String, String> h = new HashMap<>();
                                h.put("Authorization", token);
                                h.put("Content-Type", "application/json");
                                return h;
                            }
                        };
                        // Tagging lets cancelAll(this) drop it. But onDestroy queues its own
                        // mark-read call after cancelAll, so that final request is not cancelled
                        // by it.
                        fallbackReq.setTag(ChatActivity2.this);
                        requestQueue.add(fallbackReq);
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            postReq.setTag(ChatActivity2.this);
            requestQueue.add(postReq);
        }

        /**
         * Pads the scroll view and, when present, mainContainer by the system-bar insets. The top
         * inset becomes top padding, the bottom inset becomes bottom padding, and the left and
         * right padding are forced to 0.
         */
        private void setupSafeArea() {
            ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, insets) -> {
                int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int navBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;

                v.setPadding(0, statusBarHeight, 0, navBarHeight);

                return insets;
            });

            View mainContainer = findViewById(R.id.mainContainer);
            if (mainContainer != null) {
                ViewCompat.setOnApplyWindowInsetsListener(mainContainer, (v, insets) -> {
                    int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                    int navBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;

                    v.setPadding(0, statusBarHeight, 0, navBarHeight);

                    return insets;
                });
            }
        }

        /**
         * Binds views and wires the send button. The back arrow is optional in the layout, so it
         * is null-checked.
         */
        private void initViews() {
            etMessage = findViewById(R.id.etMessage);
            btnSend = findViewById(R.id.btnSend);
            scrollView = findViewById(R.id.scrollView);
            llMessagesContainer = findViewById(R.id.llMessagesContainer);

            btnSend.setOnClickListener(v -> sendUserMessage());

            ImageView ivBack = findViewById(R.id.ivBack);
            if (ivBack != null) {
                ivBack.setOnClickListener(v -> finish());
            }
        }

        /**
         * Blank or whitespace-only input is ignored. The input is cleared right after the request
         * is queued, but the bubble only appears later, in sendToServer's success callback.
         */
        private void sendUserMessage() {
            String text = etMessage.getText().toString().trim();
            if (text.isEmpty()) return;

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("action", "send_message");
                jsonBody.put("serial", serial);
                jsonBody.put("message", text);
                // The same role label is put in the body and passed on, so the bubble that
                // addMessageToUI draws matches what the server stored.
                jsonBody.put("sender", isAdmin ? "admin" : "user");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendToServer(jsonBody, text, isAdmin ? "admin" : "user", false);
            scrollToBottom();
            etMessage.setText("");
        }

        /**
         * Posts one message and recurses at most once: a failure with isFallback false repeats the
         * call against the fallback, and a second failure shows a connection toast instead.
         */
        private void sendToServer(JSONObject jsonBody, String messageText, String sender, boolean isFallback) {
            String url = isFallback ? URL_API_FALLBACK : URL_API_PRIMARY;

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    response -> {
                        try {
                            // The server's message_id becomes the bubble's tag. If the key is
                            // missing, getInt throws, no bubble is added, and an error toast is
                            // shown.
                            int realId = response.getInt("message_id");
                            // The confirmed message is drawn as unread (a single check). The next
                            // poll rebuilds the list, so the status there comes from the server's
                            // is_read.
                            addMessageToUI(messageText, sender, false, realId, false);

                            if (realId > lastMessageId) {
                                lastMessageId = realId;
                            }

                            if (isUserAtBottom) {
                                scrollToBottom();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ChatActivity2.this, "خطا در پردازش پاسخ سرور", Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Log.e("ChatError", "Send Error: " + error.getMessage());
                        if (!isFallback) {
                            sendToServer(jsonBody, messageText, sender, true);
                        } else {
                            Toast.makeText(ChatActivity2.this, "خطا در ارسال پیام. لطفا اتصال اینترنت را بررسی کنید.", Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            request.setTag(ChatActivity2.this);
            requestQueue.add(request);
        }

        /**
         * Fetches the full history for this serial with GET, sending the serial URL-encoded in the
         * query. A failure on the primary endpoint retries once on the fallback. A fallback
         * failure only logs, and the next poll starts again from the primary.
         */
        private void fetchMessages(boolean isFallback) {
            String baseUrl = isFallback ? URL_API_FALLBACK : URL_API_PRIMARY;
            String url = baseUrl + "?serial=" + Uri.encode(serial);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    response -> {
                        try {
                            // A missing status key throws into the catch, and a status other than
                            // "success" leaves the current list untouched.
                            if (response.getString("status").equals("success")) {
                                JSONArray messages = response.getJSONArray("messages");

                                // Each successful fetch replaces the list rather than appending to
                                // it, so repeated polling never duplicates bubbles. An empty array
                                // leaves the list empty and skips the scroll. A JSONException in
                                // the loop leaves only the entries added before it.
                                llMessagesContainer.removeAllViews();

                                if (messages.length() > 0) {
                                    for (int i = 0; i < messages.length(); i++) {
                                        JSONObject msg = messages.getJSONObject(i);

                                        // optString defaults to "", which never equals the serial
                                        // (the login guard keeps it non-empty), so entries without
                                        // a serial are skipped too.
                                        String msgSerial = msg.optString("serial", "");
                                        if (msgSerial.equals(serial)) {
                                            int id = msg.getInt("id");
                                            String sender = msg.getString("sender");
                                            String text = msg.getString("message");
                                            // Only an is_read of exactly 1 counts as read, and
                                            // that shows a double check on the viewer's own
                                            // bubbles.
                                            boolean isRead = msg.getInt("is_read") == 1;

                                            addMessageToUI(text, sender, isRead, id, false);
                                            if (id > lastMessageId) {
                                                lastMessageId = id;
                                            }
                                        }
                                    }
                                    if (isUserAtBottom) {
                                        scrollToBottom();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                Log.e("ChatError", "Fetch Error: " + error.getMessage());
                if (!isFallback) {
                    fetchMessages(true);
                }}) {
                // Only Authorization is set here, because this GET carries no body.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    return h;
                }
            };
            request.setTag(ChatActivity2.this);
            requestQueue.add(request);
        }

        /**
         * Each run fetches and then reschedules itself on a new main-looper Handler, giving one
         * chain with fetches at about 3 s, 6 s, 9 s and so on. A fetch is fired whether or not the
         * previous one has answered, so responses can overlap.
         */
        private void startPolling() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // polling stops once the activity is gone
                    if (isDestroyed()) return;
                    fetchMessages(false);
                    startPolling();
                }
            }, 3000);
        }

        /**
         * Inflates one message row without attaching it, fills it in and appends it to the
         * container. The row's tag holds msgId as an Integer, which is what getCurrentTextFromUI
         * matches on.
         */
        private void addMessageToUI(String text, String sender, boolean isRead, int msgId, boolean isTemp) {
            View itemView = LayoutInflater.from(this)
                    .inflate(R.layout.item_chat_message, llMessagesContainer, false);

            TextView tvText = itemView.findViewById(R.id.tvMessageText);
            TextView tvStatus = itemView.findViewById(R.id.tvStatus);
            LinearLayout layout = itemView.findViewById(R.id.llMessageContainer);
            ImageView ivDelete = itemView.findViewById(R.id.ivDelete);
            ImageView ivEdit = itemView.findViewById(R.id.ivEdit);

            tvText.setText(text);

            itemView.setTag(msgId);

            // Ownership compares the sender with the viewer's role. Example: an admin viewing a
            // message with sender "admin" gets an end-aligned bubble with edit and delete icons,
            // while a message from "user" is start-aligned with the icons hidden.
            boolean isMyMessage = sender.equals(isAdmin ? "admin" : "user");

            if (isMyMessage) {
                layout.setGravity(Gravity.END);
                // The selected state is set on the viewer's own bubbles and cleared on the others.
                layout.setSelected(true);

                ivDelete.setVisibility(View.VISIBLE);
                ivEdit.setVisibility(View.VISIBLE);

                ivDelete.setOnClickListener(v -> {
                    // The delete request always sends the literal "user" as its for_who value,
                    // whatever the viewer's role.
                    deleteMessageFromServer(msgId, "user");
                });

                ivEdit.setOnClickListener(v -> {
                    // Only the id matters downstream, because editMessage reloads the displayed
                    // text from the row instead of using this captured value.
                    editMessage(msgId, text);
                });

                // The temporary state wins over the read state. Otherwise read gives a blue double
                // check and unread gives a gray single check.
                if (isTemp) {
                    tvStatus.setText("⏳");
                    tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
                } else if (isRead) {
                    tvStatus.setText("✓✓");
                    tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
                } else {
                    tvStatus.setText("✓");
                    tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
                }
            } else {
                layout.setGravity(Gravity.START);
                layout.setSelected(false);
                tvStatus.setText("");
                ivDelete.setVisibility(View.GONE);
                ivEdit.setVisibility(View.GONE);
            }

            llMessagesContainer.addView(itemView);
        }

        /**
         * Starts a delete on the primary endpoint.
         */
        private void deleteMessageFromServer(int msgId, String forWho) {
            deleteMessageFromServerWithRetry(msgId, forWho, false);
        }

        /**
         * Posts action "delete_message" with message_id and for_who. On success it shows a toast
         * and refetches, so the list reflects whatever the server kept. A primary failure retries
         * once on the fallback.
         */
        private void deleteMessageFromServerWithRetry(int msgId, String forWho, boolean isFallback) {
            String url = isFallback ? URL_API_FALLBACK : URL_API_PRIMARY;

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("action", "delete_message");
                jsonBody.put("message_id", msgId);
                jsonBody.put("for_who", forWho);
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that fails to build is never sent, and no toast is shown.
                return;
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    response -> {
                        Toast.makeText(ChatActivity2.this, "پیام حذف شد", Toast.LENGTH_SHORT).show();
                        fetchMessages(false);
                    },
                    error -> {
                        Log.e("DeleteError", "Delete failed: " + error.getMessage());
                        if (!isFallback) {
                            deleteMessageFromServerWithRetry(msgId, forWho, true);
                        } else {
                            String errorMsg = "خطا در حذف";
                            // The final error toast depends on the Volley error type:
                            // NoConnectionError gives a connection message, AuthFailureError gives
                            // an authentication message, and anything else gives a generic delete
                            // error.
                            if (error instanceof com.android.volley.NoConnectionError) {
                                errorMsg = "خطا در اتصال به اینترنت";
                            } else if (error instanceof com.android.volley.AuthFailureError) {
                                errorMsg = "خطا در احراز هویت";
                            }
                            Toast.makeText(ChatActivity2.this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };

            request.setTag(ChatActivity2.this);
            requestQueue.add(request);
        }

        /**
         * Opens a dialog prefilled with the row's current text. Negative ids are refused with a
         * toast before any dialog opens.
         */
        private void editMessage(int msgId, String oldText) {
            if (msgId < 0) {
                Toast.makeText(this, "امکان ویرایش پیام‌های در حال ارسال وجود ندارد", Toast.LENGTH_SHORT).show();
                return;
            }

            // Polling rebuilds rows with the same id tags, so this lookup still finds the latest
            // text. It falls back to an empty field when no row matches.
            String currentText = getCurrentTextFromUI(msgId);

            EditText input = new EditText(this);
            input.setText(currentText);
            input.setHint("متن جدید را وارد کنید");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ویرایش پیام")
                    .setMessage("متن پیام را تغییر دهید:")
                    .setView(input)
                    .setPositiveButton("تایید", (dialog, which) -> {
                        String newText = input.getText().toString().trim();
                        // The trimmed text must be non-empty to be sent, otherwise only a toast is
                        // shown. The dialog closes either way, as AlertDialog's buttons dismiss
                        // it.
                        if (!newText.isEmpty()) {
                            editMessageOnServer(msgId, newText);
                        } else {
                            Toast.makeText(this, "متن نمی‌تواند خالی باشد", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("لغو", (dialog, which) -> dialog.cancel())
                    .show();
        }

        /**
         * Scans the container in order and returns the text of the first row tagged with msgId, or
         * "" if there is none. The Integer cast holds because addMessageToUI is the only code
         * shown that adds rows here, and it always tags them with a boxed int.
         */
        private String getCurrentTextFromUI(int msgId) {
            if (llMessagesContainer == null) return "";

            for (int i = 0; i < llMessagesContainer.getChildCount(); i++) {
                View child = llMessagesContainer.getChildAt(i);
                if (child != null) {
                    Integer tagId = (Integer) child.getTag();
                    if (tagId != null && tagId == msgId) {
                        TextView tvText = child.findViewById(R.id.tvMessageText);
                        if (tvText != null) {
                            return tvText.getText().toString();
                        }
                    }
                }
            }
            return "";
        }

        /**
         * Starts an edit on the primary endpoint.
         */
        private void editMessageOnServer(int msgId, String newText) {
            editMessageFromServer(msgId, newText, false);
        }

        /**
         * Posts action "edit_message" with message_id, new_message and serial. Only a "success"
         * status refetches the list. Any other status shows the server's message field, and a
         * missing key shows a generic response error.
         */
        private void editMessageFromServer(int msgId, String newText, boolean isFallback) {
            String url = isFallback ? URL_API_FALLBACK : URL_API_PRIMARY;

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("action", "edit_message");
                jsonBody.put("message_id", msgId);
                jsonBody.put("new_message", newText);
                jsonBody.put("serial", serial);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "خطا در ساخت درخواست", Toast.LENGTH_SHORT).show();
                return;
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    response -> {
                        try {
                            if (response.getString("status").equals("success")) {
                                Toast.makeText(this, "پیام ویرایش شد", Toast.LENGTH_SHORT).show();

                                fetchMessages(false);
                            } else {
                                Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(this, "خطا در پاسخ سرور", Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        Log.e("EditError", "Edit failed: " + error.getMessage());
                        // As with send and delete, the fallback is tried once, and then a final
                        // error toast is shown.
                        if (!isFallback) {
                            editMessageFromServer(msgId, newText, true);
                        } else {
                            Toast.makeText(this, "خطا در ویرایش پیام", Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };

            request.setTag(ChatActivity2.this);
            requestQueue.add(request);
        }

        /**
         * Posting defers the scroll until after pending layout, so rows added just before this
         * call are measured and the scroll reaches the real bottom.
         */
        private void scrollToBottom() {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();

            if (requestQueue != null) {
                // Drops every request still queued or in flight that is tagged with this activity,
                // which is every request this class sends.
                requestQueue.cancelAll(this);
            }

            // Queued after cancelAll, so this last mark-as-read is not cancelled by it. With empty
            // credentials it returns without sending.
            markMessagesAsReadOnServer();

            if (chatPrefs != null) {
                // The null check covers the early-exit path in onCreate, where chatPrefs is never
                // set. A polling run still pending ends itself through its isDestroyed check.
                chatPrefs.edit().putBoolean(KEY_CHAT_OPEN, false).apply();
            }
        }
    }
