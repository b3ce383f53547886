/*
 * Chat screen for the logged-in device serial. onCreate reads the serial, token and role from the
 * "login" preferences, marks messages read, loads the thread once and then polls it every three
 * seconds. Sending, editing, deleting and mark-as-read go out as JSON POSTs carrying the raw token
 * in an Authorization header. On any Volley error each request is retried once against the
 * fallback endpoint. Every successful fetch clears and rebuilds the message list. All requests are
 * tagged with the activity so onDestroy can cancel them, and a "chat_open" flag in the
 * "chat_status" preferences is true only between onCreate and onDestroy.
 */
package tesla3.ir.td740;

import android.content.SharedPreferences;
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

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    private EditText etMessage;
    private Button btnSend;
    private ScrollView scrollView;
    private LinearLayout llMessagesContainer;
    private RequestQueue requestQueue;

    private String token;
    /**
     * Read from the "username" key of the login preferences. It is sent as "serial" in request
     * bodies and in the fetch query string, and fetched messages are filtered against it.
     */
    private String serial; // سریال دستگاه کاربر
    /**
     * Highest message id seen so far. It is raised by both fetch results and send responses and
     * never lowered.
     */
    private int lastMessageId = 0;
    private SharedPreferences chatPrefs;

    /**
     * True only when the stored role is exactly "admin". It decides which sender value counts as
     * "mine" when sending and rendering.
     */
    private boolean isAdmin = false;

    // مسیرهای جایگزین API
    private static final String URL_API_PRIMARY = "https://chat-api.example/api_chat.php";
    private static final String URL_API_FALLBACK = "https://fallback.chat-api.example/api_chat.php";

    // متغیر جدید برای تشخیص اینکه کاربر در پایین‌ترین قسمت صفحه هست یا نه
    private boolean isUserAtBottom = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Missing keys fall back to empty strings, and trim strips stray whitespace, so an absent
        // login shows up as an empty serial or token.
        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        serial = loginPrefs.getString("username", "").trim(); // serial از username گرفته میشه
        token  = loginPrefs.getString("token", "").trim();
        String role = loginPrefs.getString("role", "user");

        isAdmin = "admin".equals(role);

        // On this early exit onDestroy still runs. requestQueue and chatPrefs are still null
        // there, and markMessagesAsReadOnServer returns at once because serial or token is empty.
        if (serial.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "لطفا ابتدا وارد شوید", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // هنگام ورود به صفحه، وضعیت باز بودن چت را ذخیره کن
        chatPrefs = getSharedPreferences("chat_status", MODE_PRIVATE);
        chatPrefs.edit().putBoolean("chat_open", true).apply();

        // initViews must run before the inset and scroll setup, because both attach listeners to
        // scrollView, which is null until it is looked up here.
        initViews();
        setupSafeArea(); // تنظیم Safe Area
        setupScrollListener(); // اضافه کردن Listener برای اسکرول

        // The queue must be assigned before the two calls below, since both add requests to it.
        requestQueue = VolleyQueue.get(this);

        // پیام‌ها را روی سرور به عنوان خوانده شده علامت گذاری کن
        markMessagesAsReadOnServer();

        fetchMessages(false); // تلاش اول با آدرس اصلی
        startPolling();
    }

    /**
     * این متد وقتی کاربر صفحه را اسکرول می‌کند، چک میکنه که آیا کاربر در پایین‌ترین قسمت چت هست یا نه
     */
    private void setupScrollListener() {
        // Recomputes isUserAtBottom on every scroll. For example, with a 2000 px container in an
        // 800 px viewport, maxHeight is 1200. Scrolling to 1150 leaves 50 < 100, so the user
        // counts as at the bottom, while 1000 leaves 200 and clears the flag.
        scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (llMessagesContainer != null) {
                int height = llMessagesContainer.getHeight();
                int scrollHeight = v.getScrollY();

                // اگر اسکرول تقریباً در آخرین پیام باشد (با حاشیه ۱۰۰ پیکسل)
                int maxHeight = height - v.getHeight();
                if (maxHeight - scrollHeight < 100) {
                    isUserAtBottom = true;
                } else {
                    isUserAtBottom = false;
                }
            }
        });
    }

    /**
     * این متد پیام‌ها را روی سرور به عنوان خوانده شده علامت گذاری می‌کند
     */
    private void markMessagesAsReadOnServer() {
        // This guard is what makes the call from onDestroy harmless after onCreate exited early
        // for a missing login.
        if (serial.isEmpty() || token.isEmpty()) return;

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "mark_as_read");
            jsonBody.put("serial", serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fire-and-forget: neither outcome touches the UI, and the fallback URL is tried only
        // once, from the error callback, reusing the same body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL_API_PRIMARY, jsonBody,
                response -> {
                    Log.d("ChatRead", "Messages marked as read successfully via POST");
                },
                error -> {
                    Log.e("ChatReadError", "Failed to mark as read via POST", error);
                    // تلاش با آدرس جایگزین با POST
                    JsonObjectRequest fallbackRequest = new JsonObjectRequest(Request.Method.POST, URL_API_FALLBACK, jsonBody,
                            resp -> Log.d("ChatRead", "Success via fallback"),
                            err -> Log.e("ChatReadError", "Failed via fallback too", err)) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> h = new HashMap<>();
                            h.put("Authorization", token);
                            h.put("Content-Type", "application/json");
                            return h;
                        }
                    };
                    // The fallback request is tagged too, so onDestroy's cancelAll also covers a
                    // retry still in flight.
                    fallbackRequest.setTag(ChatActivity.this);
                    requestQueue.add(fallbackRequest);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", token);
                h.put("Content-Type", "application/json");
                return h;
            }
        };
        request.setTag(ChatActivity.this);
        requestQueue.add(request);
    }

    /**
     * تنظیم برای نمایش صحیح نوار وضعیت و نویگیشن در لایه‌های بالا و پایین
     */
    private void setupSafeArea() {
        // Pads the scroll view by the system bar insets so the first and last messages are not
        // drawn under the status or navigation bar. Returning the insets unconsumed lets them
        // reach other views as well.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, insets) -> {
            // دریافت اندازه نوار وضعیت (بالا) و نویگیشن (پایین)
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;

            // ست کردن پدینگ برای جلوگیری از افتادن محتوا زیر ساعت و ناوبری
            v.setPadding(0, topInset, 0, bottomInset);
            return insets;
        });

        // پدینگ را روی کل View صفحه هم ست میکنیم
        View mainContainer = findViewById(R.id.mainContainer);
        // The main container is optional in the layout. When it is present, it gets the same top
        // and bottom padding from its own insets listener.
        if(mainContainer != null) {
            ViewCompat.setOnApplyWindowInsetsListener(mainContainer, (v, insets) -> {
                int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(0, topInset, 0, bottomInset);
                return insets;
            });
        }
    }

    private void initViews() {
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);
        scrollView = findViewById(R.id.scrollView);
        llMessagesContainer = findViewById(R.id.llMessagesContainer);
        btnSend.setOnClickListener(v -> sendUserMessage());

        // The back arrow is optional; when present it just closes the screen, which triggers
        // onDestroy's cleanup.
        ImageView ivBack = findViewById(R.id.ivBack);
        if(ivBack != null){
            ivBack.setOnClickListener(v -> finish());
        }
    }

    /**
     * No bubble is added locally before the request succeeds. The message appears only once the
     * server returns its id, and the input is cleared right away whatever the outcome.
     */
    private void sendUserMessage() {
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty()) return;

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "send_message");
            jsonBody.put("serial", serial);
            jsonBody.put("message", text);
            // The sender value is derived from the viewer's role, the same rule addMessageToUI
            // uses to decide which bubbles are the user's own.
            jsonBody.put("sender", isAdmin ? "admin" : "user");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ارسال اولیه با آدرس اصلی و اگر نشد با آدرس جایگزین
        sendToServer(jsonBody, text, isAdmin ? "admin" : "user", false);
        // Runs before any response arrives, so it scrolls the list as it currently stands.
        scrollToBottom();
        etMessage.setText("");
    }

    /**
     * A single recursion step gives at most two attempts: first with isFallback false on the
     * primary URL, then with true on the fallback URL. The second failure ends in a toast instead
     * of another retry.
     */
    private void sendToServer(JSONObject jsonBody, String messageText, String sender, boolean isFallback) {
        String url = isFallback ? URL_API_FALLBACK : URL_API_PRIMARY;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                response -> {
                    try {
                        // The reply must carry an integer "message_id". If it is missing, the
                        // JSONException branch shows a parse-error toast and no bubble is added.
                        int realId = response.getInt("message_id");
                        // Only confirmed messages are drawn here, so they are rendered as unread
                        // rather than pending.
                        addMessageToUI(messageText, sender, false, realId, false);

                        if (realId > lastMessageId) {
                            lastMessageId = realId;
                        }

                        // اسکرول فقط اگر کاربر پایین بود
                        if (isUserAtBottom) {
                            scrollToBottom();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "خطا در پردازش پاسخ سرور", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Log.e("ChatError", "Send Error: " + error.getMessage());
                    if (!isFallback) {
                        // اگر آدرس اصلی خطا داد، از آدرس جایگزین استفاده کن
                        sendToServer(jsonBody, messageText, sender, true);
                    } else {
                        Toast.makeText(this, "خطا در ارسال پیام. لطفا اتصال اینترنت را بررسی کنید.", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", token);
                h.put("Content-Type", "application/json");
                return h;
            }
        };
        request.setTag(ChatActivity.this);
        requestQueue.add(request);
    }

    /**
     * A successful response replaces the whole list. A primary failure triggers one fallback
     * fetch, and a fallback failure is only logged; polling keeps calling this method regardless.
     */
    private void fetchMessages(boolean isFallback) {
        String baseUrl = isFallback ? URL_API_FALLBACK : URL_API_PRIMARY;
        String url = baseUrl + "?serial=" + serial; // استفاده از serial

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if(response.getString("status").equals("success")) {
                            JSONArray messages = response.getJSONArray("messages");

                            // The list is cleared only once the status is "success", so failed or
                            // unsuccessful fetches leave the old messages on screen. A
                            // JSONException part-way through the loop leaves only the messages
                            // parsed before it.
                            llMessagesContainer.removeAllViews();

                            // An empty array still clears the list, but then skips the scroll.
                            if (messages.length() > 0) {
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject msg = messages.getJSONObject(i);

                                    // فقط پیام‌هایی که مربوط به serial کاربر هستند را نمایش بده
                                    String msgSerial = msg.optString("serial", "");
                                    // Messages whose serial differs from the user's, or that lack
                                    // one, are skipped client-side.
                                    if (!msgSerial.equals(serial)) continue;

                                    int id = msg.getInt("id");
                                    String sender = msg.getString("sender");
                                    String text = msg.getString("message");
                                    // Only an "is_read" value of exactly 1 counts as read; any
                                    // other integer shows the single grey tick.
                                    boolean isRead = msg.getInt("is_read") == 1;

                                    addMessageToUI(text, sender, isRead, id, false);

                                    if (id > lastMessageId) {
                                        lastMessageId = id;
                                    }
                                }
                                // اسکرول فقط اگر کاربر پایین بود
                                if (isUserAtBottom) {
                                    scrollToBottom();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    Log.e("ChatError", "Fetch Error: " + error.getMessage());
                    if (!isFallback) {
                        fetchMessages(true); // تلاش با آدرس دوم
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                // Only the token is set because a GET here carries no JSON body.
                h.put("Authorization", token);
                return h;
            }
        };
        request.setTag(ChatActivity.this);
        requestQueue.add(request);
    }

    /**
     * Each run schedules the next one 3000 ms after it starts, not after the fetch completes, so a
     * slow response can overlap the next poll. The chain ends once the activity is finishing or
     * destroyed.
     */
    private void startPolling() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // پس از بسته شدن صفحه، دریافت دوره‌ای را متوقف کن
                if (isFinishing() || isDestroyed()) return;
                fetchMessages(false); // ابتدا چک کن با آدرس اصلی
                startPolling();
            }
        }, 3000);
    }

    /**
     * Inflates one bubble and appends it to the container. The message id is stored as the view's
     * tag, which getCurrentTextFromUI later matches.
     */
    private void addMessageToUI(String text, String sender, boolean isRead, int msgId, boolean isTemp) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_chat_message, llMessagesContainer, false);

        TextView tvText = itemView.findViewById(R.id.tvMessageText);
        TextView tvStatus = itemView.findViewById(R.id.tvStatus);
        LinearLayout layout = itemView.findViewById(R.id.llMessageContainer);
        ImageView ivDelete = itemView.findViewById(R.id.ivDelete);
        ImageView ivEdit = itemView.findViewById(R.id.ivEdit);

        tvText.setText(text);
        itemView.setTag(msgId);

        // A message counts as the user's own when its sender equals the viewer's role string. An
        // admin viewer therefore sees "admin" messages on the right and "user" messages on the
        // left.
        boolean isMyMessage = sender.equals(isAdmin ? "admin" : "user");

        if (isMyMessage) {
            layout.setGravity(Gravity.END);
            layout.setSelected(true);
            ivDelete.setVisibility(View.VISIBLE);
            ivEdit.setVisibility(View.VISIBLE);

            // Own messages get delete and edit actions bound to this bubble's id. The delete
            // target is always passed as "user".
            ivDelete.setOnClickListener(v -> deleteMessageFromServer(msgId, "user"));
            ivEdit.setOnClickListener(v -> editMessage(msgId, text));

            // Status ticks: an hourglass for pending, a blue double tick for read and a grey
            // single tick for unread. Other people's bubbles get an empty status and no action
            // icons.
            if (isTemp) {
                tvStatus.setText("⏳");
                tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
            } else {
                if (isRead) {
                    tvStatus.setText("✓✓");
                    tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_light));
                } else {
                    tvStatus.setText("✓");
                    tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
                }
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
     * Entry point that starts the two-attempt delete chain on the primary URL.
     */
    private void deleteMessageFromServer(int msgId, String forWho) {
        deleteMessageFromServerWithRetry(msgId, forWho, false);
    }

    private void deleteMessageFromServerWithRetry(int msgId, String forWho, boolean isFallback) {
        String url = isFallback ? URL_API_FALLBACK : URL_API_PRIMARY;
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "delete_message");
            jsonBody.put("message_id", msgId);
            jsonBody.put("for_who", forWho);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike the send path, a body-building failure here stops the request from being
            // sent.
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                response -> {
                    Toast.makeText(this, "پیام حذف شد", Toast.LENGTH_SHORT).show();
                    // After the success toast, the list is refetched from the primary URL so the
                    // deleted bubble disappears on the next rebuild.
                    fetchMessages(false);
                },
                error -> {
                    Log.e("DeleteError", "Delete failed: " + error.getMessage());

                    if (!isFallback) {
                        deleteMessageFromServerWithRetry(msgId, forWho, true);
                    } else {
                        String errorMsg = "خطا در حذف";
                        // Once both URLs have failed, the toast text is chosen by Volley error
                        // type: no connection, an auth failure, or a generic delete error for
                        // anything else.
                        if (error instanceof NoConnectionError) {
                            errorMsg = "خطا در اتصال به اینترنت";
                        } else if (error instanceof AuthFailureError) {
                            errorMsg = "خطا در احراز هویت";
                        }
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", token);
                h.put("Content-Type", "application/json");
                return h;
            }
        };

        request.setTag(ChatActivity.this);
        requestQueue.add(request);
    }

    /**
     * Ids below zero are refused with a toast before any dialog opens. The dialog is pre-filled
     * from the bubble currently on screen, not from the oldText captured when the bubble was
     * built.
     */
    private void editMessage(int msgId, String oldText) {
        if (msgId < 0) {
            Toast.makeText(this, "امکان ویرایش پیام‌های در حال ارسال وجود ندارد", Toast.LENGTH_SHORT).show();
            return;
        }

        String currentText = getCurrentTextFromUI(msgId);

        EditText input = new EditText(this);
        input.setText(currentText);
        input.setHint("متن جدید را وارد کنید");

        new AlertDialog.Builder(this)
                .setTitle("ویرایش پیام")
                .setMessage("متن پیام را تغییر دهید:")
                .setView(input)
                .setPositiveButton("تایید", (dialog, which) -> {
                    // The input is trimmed, so whitespace-only text counts as empty and nothing is
                    // sent.
                    String newText = input.getText().toString().trim();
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
     * Linear scan over the container for the child whose Integer tag equals the id. It returns an
     * empty string when the container is missing or no bubble matches.
     */
    private String getCurrentTextFromUI(int msgId) {
        if (llMessagesContainer == null) return "";

        for (int i = 0; i < llMessagesContainer.getChildCount(); i++) {
            View child = llMessagesContainer.getChildAt(i);
            if (child == null) continue;

            // The cast holds because addMessageToUI tags every child with a boxed int.
            Integer tagId = (Integer) child.getTag();
            if (tagId != null && tagId == msgId) {
                TextView tvText = child.findViewById(R.id.tvMessageText);
                if (tvText != null) {
                    return tvText.getText().toString();
                }
            }
        }
        return "";
    }

    /**
     * Entry point that starts the two-attempt edit chain on the primary URL.
     */
    private void editMessageOnServer(int msgId, String newText) {
        editMessageFromServer(msgId, newText, false);
    }

    private void editMessageFromServer(int msgId, String newText, boolean isFallback) {
        String url = isFallback ? URL_API_FALLBACK : URL_API_PRIMARY;

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "edit_message");
            jsonBody.put("message_id", msgId);
            jsonBody.put("new_message", newText);
            jsonBody.put("serial", serial); // ارسال serial برای تایید هویت
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ساخت درخواست", Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                response -> {
                    try {
                        // Unlike delete, the reply's status is checked. For a non-success reply,
                        // the server's own "message" field is shown as the toast.
                        if(response.getString("status").equals("success")) {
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

                    if (!isFallback) {
                        editMessageFromServer(msgId, newText, true);
                    } else {
                        Toast.makeText(this, "خطا در ویرایش پیام", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", token);
                h.put("Content-Type", "application/json");
                return h;
            }
        };

        request.setTag(ChatActivity.this);
        requestQueue.add(request);
    }

    /**
     * The scroll is posted rather than run directly so it happens after pending layout, when newly
     * added bubbles have been measured. fullScroll then reaches the real bottom.
     */
    private void scrollToBottom() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(requestQueue != null) {
            // Cancels every request tagged with this activity, including polls and fallbacks still
            // in flight.
            requestQueue.cancelAll(this);
        }

        // Called after cancelAll, so this last mark-as-read request is not among those cancelled
        // and can still be sent.
        markMessagesAsReadOnServer();

        // هنگام خروج از صفحه، وضعیت باز بودن چت را false کن
        if (chatPrefs != null) {
            // The null check covers the early finish in onCreate, where chatPrefs is never
            // assigned.
            chatPrefs.edit().putBoolean("chat_open", false).apply();
        }
    }
}
