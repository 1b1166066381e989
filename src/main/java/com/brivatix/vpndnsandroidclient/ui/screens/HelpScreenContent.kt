/*
 * Holds the Help screen's Persian text as composable lambda values, built once when the object is
 * first accessed. Each topic comes as a pair. A content value with a ColumnScope receiver calls
 * HelpParagraph, HelpSubTitle, HelpStep or HelpBullet. A section value with a LazyItemScope
 * receiver passes a title, a color and that content to HelpSection. Spacer values and the footer
 * are list items of their own. Numbers repeated across topics are literals inside each string, so
 * every copy must be edited by hand.
 */
package com.brivatix.vpndnsandroidclient.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivatix.vpndnsandroidclient.ui.theme.ResolverHealthy
import com.brivatix.vpndnsandroidclient.ui.theme.ResolverUnhealthy
import com.brivatix.vpndnsandroidclient.ui.theme.ResolverWarning
import com.brivatix.vpndnsandroidclient.ui.theme.VpnConnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnConnecting
import com.brivatix.vpndnsandroidclient.ui.theme.VpnDisconnected
import com.brivatix.vpndnsandroidclient.ui.theme.VpnPrimary
import com.brivatix.vpndnsandroidclient.ui.theme.VpnPrimaryLight
import com.brivatix.vpndnsandroidclient.ui.theme.VpnSecondary
import com.brivatix.vpndnsandroidclient.ui.theme.VpnSecondaryDark

/**
 * Cached composable lambdas for HelpScreen's LazyListScope content
 * to avoid recreating them on every recomposition.
 */
internal object HelpScreenContent {

    // ── Text composable lambdas ──────────────────────────────────────────────

    val introParagraphs: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("این برنامه یک تونل DNS است که ترافیک اینترنت شما را از طریق سرورهای DNS عبور می‌دهد. برای استفاده، شما به ریزالورهای DNS نیاز دارید که به عنوان واسطه عمل کنند.")
        HelpParagraph("بعد از اتصال، برنامه یک پروکسی SOCKS5 روی گوشی شما راه‌اندازی می‌کند. سپس باید تلگرام یا هر برنامه‌ای که می‌خواهید را به این پروکسی متصل کنید.")
    }

    /**
     * Each section val has a LazyItemScope receiver so it can be passed straight to a lazy list
     * item. Its body calls a ColumnScope lambda, so HelpSection's trailing content must supply a
     * ColumnScope receiver. The content val is read only when the lambda runs, after this object
     * has finished initializing, so the order of content and section declarations does not matter.
     */
    val introSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "این برنامه چیست؟", color = VpnPrimary) { introParagraphs() }
    }

    // ── Connection steps ─────────────────────────────────────────────────────

    val connectionStepsContent: @Composable ColumnScope.() -> Unit = {
        HelpStep(num = "1", text = "ریزالورها را اضافه کنید (از تب Resolvers)")
        HelpStep(num = "2", text = "دامنه و کلید رمزنگاری را در تنظیمات وارد کنید")
        HelpStep(num = "3", text = "دکمه Connect را بزنید")
        HelpStep(num = "4", text = "صبر کنید تا تست MTU انجام شود و وضعیت به Connected تغییر کند")
        HelpStep(num = "5", text = "تلگرام را با پروکسی SOCKS5 تنظیم کنید (آدرس: 127.0.0.1 پورت: 1080)")
    }

    /**
     * Wraps the five connection steps under a heading in VpnConnected, the only use of that color
     * in this object. The step numbers are string literals, not list positions, so inserting or
     * removing a step means renumbering the rest by hand. The proxy address and port are written
     * into the text directly, while the dashboard builds its SOCKS5 line from
     * MainViewModel.PROXY_HOST and PROXY_PORT, so changing those constants leaves this text
     * unchanged.
     */
    val connectionStepsSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "مراحل اتصال", color = VpnConnected) { connectionStepsContent() }
    }

    // ── Server Configs ───────────────────────────────────────────────────────

    val serverConfigsContent: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("برای اتصال به سرور VPN، برنامه باید بداند به کدام سرور وصل شود و چطور ترافیک را رمزنگاری کند. این اطلاعات در قالب «کانفیگ سرور» تعریف می‌شوند.")
        HelpSubTitle("۱. کانفیگ‌های پیش‌فرض (Built-in)")
        HelpParagraph("این کانفیگ‌ها از قبل در برنامه تعبیه شده‌اند و نیازی به تنظیم ندارند. مشخصات سرور (دامنه و کلید) برای امنیت مخفی هستند و فقط نام آن‌ها نمایش داده می‌شود. امکان حذف کانفیگ‌های پیش‌فرض وجود ندارد ولی می‌توانید آن‌ها را غیرفعال کنید.")
        HelpSubTitle("۲. کانفیگ دستی (Manual)")
        HelpParagraph(
            "اگر مدیر سرور آدرس دامنه و کلید رمزنگاری را به شما داده است، می‌توانید آن‌ها را به صورت دستی وارد کنید:\n" +
            "• نام نمایشی: یک نام دلخواه (مثلاً «سرور آلمان»)\n" +
            "• دامنه سرور: آدرس سرور (مثلاً t.example.com)\n" +
            "• کلید رمزنگاری: کلیدی که از مدیر سرور دریافت کرده‌اید"
        )
        HelpSubTitle("۳. کانفیگ رمزشده (Locked Config)")
        HelpParagraph("مدیر سرور می‌تواند یک رشته رمزشده به شما بدهد که حاوی تمام مشخصات سرور است. این رشته را در قسمت Import Locked Config پیست کنید. مشخصات سرور به صورت رمزنگاری‌شده ذخیره می‌شوند و قابل مشاهده نیستند.")
        HelpSubTitle("فعال/غیرفعال کردن کانفیگ")
        HelpParagraph("با زدن تیک کنار هر کانفیگ می‌توانید آن را فعال یا غیرفعال کنید. فقط کانفیگ‌های فعال هنگام اتصال استفاده می‌شوند. اگر چند کانفیگ فعال باشد، برنامه از همه آن‌ها استفاده می‌کند.")
        HelpSubTitle("حذف کانفیگ")
        HelpParagraph("کانفیگ‌های دستی و رمزشده را می‌توانید حذف کنید. کانفیگ‌های پیش‌فرض قابل حذف نیستند ولی می‌توانید غیرفعالشان کنید.")
    }

    /**
     * Shares VpnSecondary with resolverDnsSection, so the server-config and resolver headings
     * always have the same color.
     */
    val serverConfigsSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "تنظیم سرور (Server Configs)", color = VpnSecondary) { serverConfigsContent() }
    }

    // ── Resolver ─────────────────────────────────────────────────────────────

    val resolverDnsContent: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("ریزالور DNS یک سرور است که درخواست‌های DNS را پردازش می‌کند. در این برنامه، ریزالورها به عنوان واسطه برای عبور ترافیک شما استفاده می‌شوند. هر ریزالور یک آدرس IP دارد (مثلاً 8.8.8.8).")
        HelpParagraph("هرچه تعداد ریزالورهای فعال بیشتر باشد، اتصال شما پایدارتر و سریع‌تر خواهد بود، چون برنامه بار ترافیک را بین آن‌ها تقسیم می‌کند.")
    }

    /**
     * Same title color as serverConfigsSection. The text says load is split across active
     * resolvers; that claim is not checked here.
     */
    val resolverDnsSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "ریزالور DNS چیست؟", color = VpnSecondary) { resolverDnsContent() }
    }

    // ── Scan methods ─────────────────────────────────────────────────────────

    val scanMethodsContent: @Composable ColumnScope.() -> Unit = {
        HelpSubTitle("روش ۱: استفاده از لیست‌های آماده (پیشنهادی)")
        HelpParagraph("در تب Resolvers، دکمه Scan را بزنید. در پنجره باز شده، ISP‌های مختلف ایران لیست شده‌اند. ISP اینترنت خودتان را انتخاب کنید (مثلاً مخابرات، ایرانسل، همراه اول و...) و دکمه Start Scan را بزنید. برنامه به صورت خودکار ریزالورهای فعال را پیدا و اضافه می‌کند.")
        HelpSubTitle("روش ۲: وارد کردن دستی")
        HelpParagraph("اگر آدرس IP ریزالور خاصی دارید، در تب Resolvers آدرس IP را در فیلد بالای صفحه تایپ کنید و دکمه + را بزنید.")
        HelpSubTitle("روش ۳: وارد کردن لیست (Import)")
        HelpParagraph("دکمه Import را بزنید و لیست IP‌ها را وارد کنید. می‌توانید IP‌ها را با Enter، کاما یا فاصله جدا کنید. مثال:\n10.202.10.10\n10.202.10.11\n10.202.10.12")
        HelpSubTitle("روش ۴: اسکن ریزالورهای پیش‌فرض")
        HelpParagraph("دکمه Scan → Scan Default Resolvers را بزنید. برنامه تمام ریزالورهای شناخته‌شده را تست می‌کند و فعال‌ها را اضافه می‌کند.")
    }

    /**
     * VpnConnecting is also the title color of importantNotesSection, so changing it recolors both
     * headings.
     */
    val scanMethodsSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "چطوری ریزالور پیدا کنیم؟", color = VpnConnecting) { scanMethodsContent() }
    }

    // ── Best resolvers ───────────────────────────────────────────────────────

    val bestResolversContent: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("بهترین ریزالورها معمولاً متعلق به ISP (شرکت اینترنتی) خودتان هستند چون نزدیک‌ترین و سریع‌ترین پاسخ را می‌دهند.")
        HelpSubTitle("مرحله ۱: ISP خودتان را شناسایی کنید")
        HelpParagraph("اگر از ADSL مخابرات استفاده می‌کنید → مخابرات\nاگر از اینترنت موبایل ایرانسل → ایرانسل (MTN)\nاگر از اینترنت همراه اول → همراه اول (MCI)\nاگر از شاتل، های‌وب و... → نام شرکت خودتان")
        HelpSubTitle("مرحله ۲: اسکن رنج ISP")
        HelpParagraph("در تب Resolvers دکمه Scan را بزنید، ISP خودتان را تیک بزنید و Start Scan را بزنید. برنامه رنج IP‌های آن ISP را اسکن می‌کند و ریزالورهای فعال را پیدا می‌کند.")
        HelpSubTitle("مرحله ۳: تست سرعت (Ping)")
        HelpParagraph("بعد از اضافه شدن ریزالورها، دکمه Ping All را بزنید. کنار هر ریزالور عدد پینگ (میلی‌ثانیه) نمایش داده می‌شود. هرچه عدد کمتر باشد، آن ریزالور سریع‌تر است.")
    }

    /**
     * Uses VpnPrimaryLight, the only use of that theme color in this object.
     */
    val bestResolversSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "ریزالور مناسب اینترنت خودم را چطور پیدا کنم؟", color = VpnPrimaryLight) { bestResolversContent() }
    }

    // ── Resolver management ──────────────────────────────────────────────────

    val resolverManagementContent: @Composable ColumnScope.() -> Unit = {
        HelpSubTitle("حذف ریزالور")
        HelpParagraph("روی ریزالور مورد نظر بزنید تا منوی آن باز شود، سپس گزینه Remove را بزنید. ریزالورهایی که پینگ بالا دارند یا جواب نمی‌دهند (Timeout) را حذف کنید تا کیفیت اتصال بهتر شود.")
        HelpSubTitle("حذف همه ریزالورها")
        HelpParagraph("دکمه Clear All را بزنید تا تمام ریزالورها پاک شوند. بعد از آن می‌توانید دوباره اسکن کنید.")
        HelpSubTitle("خروجی گرفتن (Export)")
        HelpParagraph("دکمه Export را بزنید. لیست تمام IP‌ها در کلیپ‌بورد کپی می‌شود. می‌توانید آن را برای دوستانتان بفرستید یا ذخیره کنید.")
        HelpSubTitle("کش ریزالورها (Cache)")
        HelpParagraph("برنامه ریزالورهایی که خوب کار کرده‌اند را ذخیره می‌کند. دکمه Cache را بزنید و Load from Cache را انتخاب کنید تا بهترین ریزالورهای قبلی بارگذاری شوند.")
    }

    /**
     * Uses VpnSecondaryDark, the only use of that theme color in this object.
     */
    val resolverManagementSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "مدیریت ریزالورها", color = VpnSecondaryDark) { resolverManagementContent() }
    }

    // ── Resolver status ──────────────────────────────────────────────────────

    val resolverStatusContent: @Composable ColumnScope.() -> Unit = {
        HelpBullet("سبز", "ریزالور سالم و فعال است", ResolverHealthy)
        HelpBullet("قرمز", "ریزالور مشکل دارد یا جواب نمی‌دهد", ResolverUnhealthy)
        HelpBullet("زرد", "ریزالور کند است یا گاهی جواب نمی‌دهد", ResolverWarning)
        Spacer(modifier = Modifier.height(8.dp))
        HelpSubTitle("معنی آمارها")
        HelpParagraph("RTT (زمان رفت و برگشت): هرچه کمتر باشد بهتر است. زیر ۱۰۰ms خوب است.\n\nLoss (پکت گمشده): هرچه نزدیک صفر باشد بهتر. بالای ۱۰٪ یعنی ریزالور ضعیف.\n\nMTU (حداکثر اندازه پکت): UP برای ارسال و DN برای دریافت. بزرگتر یعنی سریع‌تر.")
    }

    /**
     * The title uses ResolverHealthy, the same color as the first bullet, so the heading and the
     * healthy marker always match. The RTT and loss thresholds in the paragraph above (under 100
     * ms, over 10%) are display text only; nothing here computes or checks them.
     */
    val resolverStatusSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "وضعیت ریزالورها", color = ResolverHealthy) { resolverStatusContent() }
    }

    // ── Telegram setup ───────────────────────────────────────────────────────

    val telegramSetupContent: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("بعد از اتصال موفق (وضعیت: Connected)، تلگرام را باید به پروکسی SOCKS5 متصل کنید:")
        HelpStep(num = "1", text = "در صفحه اصلی برنامه، روی لینک پروکسی تلگرام بزنید")
        HelpStep(num = "2", text = "تلگرام باز می‌شود و تنظیمات پروکسی نمایش داده می‌شود")
        HelpStep(num = "3", text = "دکمه Connect Proxy را در تلگرام بزنید")
        Spacer(Modifier.height(8.dp))
        HelpParagraph("یا به صورت دستی در تلگرام:")
        HelpStep(num = "1", text = "Settings → Data and Storage → Proxy")
        HelpStep(num = "2", text = "Add Proxy → SOCKS5")
        HelpStep(num = "3", text = "Server: 127.0.0.1")
        HelpStep(num = "4", text = "Port: 1080")
        HelpStep(num = "5", text = "Username و Password: خالی بگذارید")
    }

    /**
     * Uses VpnPrimary like introSection and the footer text, which draws it at 0.6 alpha, so a
     * change to VpnPrimary affects all three.
     */
    val telegramSetupSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "تنظیم تلگرام", color = VpnPrimary) { telegramSetupContent() }
    }

    // ── Connection fix ───────────────────────────────────────────────────────

    val connectionFixContent: @Composable ColumnScope.() -> Unit = {
        HelpSubTitle("اتصال برقرار نمی‌شود")
        HelpParagraph("• مطمئن شوید ریزالور اضافه کرده‌اید\n• دامنه و کلید رمزنگاری را در تنظیمات بررسی کنید\n• ریزالورها را Ping بزنید، اگر همه Timeout هستند اینترنت اصلی مشکل دارد")
        HelpSubTitle("سرعت پایین است")
        HelpParagraph("• ریزالورهای بیشتری اضافه کنید (حداقل ۵ تا)\n• ریزالورهای با پینگ بالا را حذف کنید\n• از ریزالورهای ISP خودتان استفاده کنید (سریع‌تر هستند)")
        HelpSubTitle("تلگرام وصل نمی‌شود")
        HelpParagraph("• مطمئن شوید وضعیت برنامه Connected است\n• پورت پروکسی در تنظیمات ۱۰۸۰ باشد\n• آدرس سرور 127.0.0.1 باشد\n• نوع پروکسی SOCKS5 انتخاب شده باشد")
        HelpSubTitle("قطع و وصل مکرر")
        HelpParagraph("• تعداد Packet Duplication را در تنظیمات به ۲ یا ۳ افزایش دهید\n• ریزالورهای ناپایدار (Loss بالا) را حذف کنید\n• دکمه Rescan را بزنید تا بهترین ریزالورها انتخاب شوند")
    }

    /**
     * The title uses VpnDisconnected, the color named for the disconnected state, for the
     * troubleshooting heading. The proxy port, address and type it tells the user to check must
     * agree with the connection steps and the Telegram setup text.
     */
    val connectionFixSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "رفع مشکلات رایج", color = VpnDisconnected) { connectionFixContent() }
    }

    /**
     * An 8 dp spacer as its own list item, matching the gaps after the auto-recovery and
     * scan-round blocks.
     */
    val spacerAfterConnectionFix: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    // ── Auto-recovery ────────────────────────────────────────────────────────

    val autoRecoveryContent: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("اگر در محیطی هستید که دسترسی محدود شده، این کارها را به ترتیب انجام دهید:")
        HelpSubTitle("۱. ریزالور بیشتر پیدا کنید")
        HelpParagraph("هرچه تعداد ریزالورهای فعال بیشتر باشد، اتصال پایدارتر است. از صفحه اصلی دکمه Scan را بزنید یا از بخش ریزالورها ISP اپراتور خود را اسکن کنید.")
        HelpSubTitle("۲. صبر کنید — فرایند خودکار است")
        HelpParagraph("بعد از وصل شدن، برنامه خودش تنظیمات را امتحان می‌کند. اگر تلگرام وصل نشد، خودکار اندازه بسته‌ها را کوچکتر می‌کند و دوباره تلاش می‌کند. \n\n⚠️ نکته مهم: هرچه اندازه بسته کوچکتر باشد، سرعت کمتر است. این طبیعی است. تلگرام را سبک استفاده کنید — پیام‌های کوتاه، بدون ارسال فایل بزرگ، بدون تماس صوتی/تصویری.")
        HelpSubTitle("۳. مراحل خودکار")
        HelpParagraph("۱. ابتدا با حداکثر سرعت وصل می‌شود\n۲. اگر ۳۰ ثانیه تلگرام وصل نشد → اندازه بسته کم می‌شود → دوباره وصل\n۳. این فرایند تا ۶ مرحله ادامه دارد\n۴. وقتی تلگرام وصل شد، همان تنظیمات نگه داشته می‌شود\n۵. اگر کیفیت بهتر شد، خودکار سرعت را بالا می‌برد\n\n💡 فقط صبر کنید — نیاز به هیچ تنظیم دستی نیست.")
        HelpSubTitle("۴. نکات مهم")
        HelpParagraph("• فرایند اولیه ممکن است تا ۳ دقیقه طول بکشد\n• هرچه ریزالور بیشتر داشته باشید، شانس اتصال بیشتر\n• تلگرام را سبک استفاده کنید — پیام‌ متنی کوتاه\n• از ارسال فایل بزرگ و تماس خودداری کنید\n• اگر قطع شد، دوباره Connect بزنید — تنظیمات قبلی حفظ می‌شود")
    }

    /**
     * This spacer is a separate list item, so the 8 dp gap is laid out by the list rather than
     * inside any section's column.
     */
    val spacerAfterAutoRecovery: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    // ── Scan explanation ─────────────────────────────────────────────────────

    val scanRoundsContent: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("ریزالورها از ۳ مرحله تست عبور می‌کنند. فقط ریزالورهایی که همه مراحل را پاس کنند استفاده می‌شوند.")
        HelpParagraph("فاز ۴ (تست پایداری) اختیاری است و بررسی می‌کند ریزالور تحت فشار واقعی دوام می‌آورد یا نه. ریزالورهای ۴ فاز با ★ مشخص هستند و اولویت بالاتری دارند.")
    }

    /**
     * The same 8 dp list-item spacer as the others. Changing one height without the rest makes the
     * gaps between blocks uneven.
     */
    val spacerAfterScanRounds: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    // ── MTU ──────────────────────────────────────────────────────────────────

    val mtuContent: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("اندازه بسته‌ها (MTU) تأثیر مستقیم بر سرعت و پایداری دارد. بسته بزرگتر = سریعتر ولی ممکن است بلاک شود. بسته کوچکتر = کندتر ولی شانس عبور بیشتر.")
        HelpSubTitle("مراحل خودکار")
        HelpParagraph("برنامه از بزرگترین اندازه شروع می‌کند و اگر تلگرام وصل نشد خودکار کوچکتر می‌کند:\n\nمرحله ۱: سرعت عالی (بزرگترین بسته)\nمرحله ۲: سرعت خوب\nمرحله ۳: سرعت متوسط\nمرحله ۴: سرعت پایین\nمرحله ۵: کند ولی پایدار\nمرحله ۶: حداقل سرعت — آخرین تلاش")
        HelpSubTitle("نکته مهم")
        HelpParagraph("⏳ فرایند ممکن است تا ۳ دقیقه طول بکشد. صبور باشید.\n\n🐢 هرچه مرحله بالاتر رود، سرعت کمتر می‌شود. پیام‌های کوتاه متنی ارسال کنید.\n\n🔄 دکمه‌های ▼ و ▲ برای تنظیم دستی هستند — معمولاً نیاز نیست دست بزنید.")
    }

    /**
     * This is the only section whose title color is a literal ARGB value rather than a theme
     * color, so theme changes do not reach it. Its text gives six packet-size stages and up to
     * three minutes of waiting, the same figures as autoRecoveryContent, so edit both together.
     */
    val mtuSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "تنظیم خودکار اندازه بسته (MTU)", color = Color(0xFFFFA726)) { mtuContent() }
    }

    // ── Important notes ──────────────────────────────────────────────────────

    val importantNotesContent: @Composable ColumnScope.() -> Unit = {
        HelpParagraph("• این برنامه فقط برای تلگرام و برنامه‌هایی که از SOCKS5 پشتیبانی می‌کنند کار می‌کند\n\n• بهتر است بین ۵ تا ۳۰ ریزالور فعال داشته باشید. کمتر از ۵ باعث کندی و بیشتر از ۳۰ فایده‌ای ندارد\n\n• بعد از پیدا کردن ریزالورهای خوب، دکمه Save را بزنید تا دفعه بعد سریع‌تر متصل شوید\n\n• اگر با یک ISP خاص مشکل دارید، ریزالورهای ISP دیگری را امتحان کنید\n\n• تب Logs را بررسی کنید اگر مشکلی پیش آمد — اطلاعات مفیدی دارد")
    }

    /**
     * The advised range of 5 to 30 active resolvers shares its lower bound with the "at least 5"
     * advice in connectionFixContent, so keep the two in step.
     */
    val importantNotesSection: @Composable LazyItemScope.() -> Unit = {
        HelpSection(title = "نکات مهم", color = VpnConnecting) { importantNotesContent() }
    }

    // ── Footer ───────────────────────────────────────────────────────────────

    val footerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            "Example Studio",
            modifier = Modifier.fillMaxWidth(),
            color = VpnPrimary.copy(alpha = 0.6f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
    }
}
