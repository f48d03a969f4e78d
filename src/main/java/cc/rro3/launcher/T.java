/*
 * Looks up the launcher's user-facing strings by key in a fixed table of eight-column rows,
 * picking the column through one shared static index, lang. The static block fills the table once
 * when the class initializes, through add, which rejects any row that does not have exactly eight
 * strings. lang starts from the phone language through pick, and followGame can later overwrite it
 * from a value read out of the game's preferences file. of turns a key into the string in the lang
 * column, and f passes that string to String.format with the caller's arguments. Because lang is
 * static, a followGame call changes what every later of or f call returns, while strings already
 * fetched keep their old text.
 */
package cc.rro3.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// The launcher's own text. Spanish and Portuguese are translated, the other
// columns hold English. An empty entry falls back to English.
//
// The language follows the game's saved language setting when it is one of the
// known values. Otherwise the launcher uses the phone language.
final class T {
    /**
     * Maps each key to its row of eight strings, indexed by language column. In the shown code it
     * is written only by add during class initialization and read afterwards by of. This field's
     * initializer runs before the static block below, so the map exists by the time add puts rows
     * into it.
     */
    private static final Map<String, String[]> t = new HashMap<>();
    /**
     * Holds the column index that of reads. pick returns 0, 4 or 7, and followGame only stores 0,
     * 1, 2, 3, 5, 6 or 7, so it always stays inside the eight-entry rows. It is computed once,
     * when the class initializes, from the default locale at that moment. A later change of phone
     * language does not update it unless code assigns it again.
     */
    static int lang = pick(Locale.getDefault());

    // Use the game's saved language, if it is one of the known ones.
    static void followGame(Context ctx) {
        // The file name is the app's package name followed by ".v2.playerprefs". For a package
        // name a.b the file would be "a.b.v2.playerprefs". MODE_PRIVATE limits the file to this
        // app. If the file has never been written, the returned preferences are simply empty.
        SharedPreferences prefs = ctx.getSharedPreferences(
                ctx.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        // If the key is missing, the default is returned, and that default matches no list entry.
        // indexOf then gives -1, so lang is left alone.
        String game = prefs.getString("CurrentLanguage.asia", "");
        // indexOf compares with equals, so a stored value must match an entry exactly, including
        // case and prefix. "portuguese" has no "-rtk-" prefix, so "-rtk-portuguese" would not
        // match it. Traced examples: "-rtk-korean" gives 3, a column that holds English text, and
        // "portuguese" gives 7, the Portuguese column. The list has no Spanish entry, so a Spanish
        // phone whose game setting is "-rtk-english" ends up at 0 and shows English.
        int i = Arrays.asList("-rtk-english", "-rtk-chinesesimplified", "-rtk-chinesetraditional",
                "-rtk-korean", "-rtk-thai", "-rtk-indonesian", "-rtk-vietnamese", "portuguese")
                .indexOf(game);
        // A value outside the list keeps the current lang. That is the phone language from pick,
        // unless an earlier call already changed it. The list has eight entries, so i is always 0
        // to 7 and fits every row. Column 4 holds Spanish, not Thai, so Thai takes English.
        if (i >= 0) lang = i == 4 ? 0 : i;
    }

    /**
     * Returns the text for key in the current lang column. A key with no row comes back unchanged,
     * so a mistyped key shows up as its raw name on screen instead of throwing. For example,
     * "b_play" gives "Jugar" when lang is 4, gives "Play" when lang is 3, and "nope" gives "nope".
     */
    static String of(String key) {
        String[] v = t.get(key);
        if (v == null) return key;
        // This indexing cannot go out of bounds, because add accepts only eight-entry rows and
        // lang stays between 0 and 7. Each entry must be non-null, because the next line calls
        // isEmpty on it.
        String s = v[lang];
        // An empty entry falls back to column 0. No row in the shown table has an empty entry, so
        // this fallback is not triggered by the current table.
        return s.isEmpty() ? v[0] : s;
    }

    /**
     * Formats with String.format(String, Object...), which uses the default format locale rather
     * than lang. Digits and other locale-sensitive formatting therefore follow the phone. Callers
     * must pass as many arguments as the placeholders need, with matching types. f("verify_n", 3,
     * 10) gives "3 / 10 files" in column 0 and "3 / 10 archivos" in column 4, while f("t_h", 1)
     * throws MissingFormatArgumentException. For an unknown key the key itself becomes the format
     * string, and any extra arguments are ignored.
     */
    static String f(String key, Object... args) {
        return String.format(of(key), args);
    }

    // Eight columns per key: 0 is English, 4 Spanish, 7 Portuguese.
    private static void add(String key, String... v) {
        // This check is what keeps v[lang] in of within bounds. It runs inside the static block,
        // so a row with the wrong length makes class initialization fail, and T then cannot be
        // used at all. The exception message is the offending key.
        if (v.length != 8) throw new IllegalArgumentException(key);
        // A repeated key silently replaces the earlier row, so the last add for a key wins.
        t.put(key, v);
    }

    static {
        // Progress.
        add("checking",  "Checking for updates",  "Checking for updates",  "Checking for updates",  "Checking for updates",  "Buscando actualizaciones",        "Checking for updates",  "Checking for updates",  "Verificando atualizações");
        // Each row lists its eight strings in column order 0 to 7, so the Spanish text is the
        // fifth string and the Portuguese text the eighth. In "checking" above, "Buscando
        // actualizaciones" sits in column 4.
        add("check_files","Checking game files",  "Checking game files",   "Checking game files",   "Checking game files",   "Revisando archivos del juego",     "Checking game files",   "Checking game files",   "Verificando arquivos do jogo");
        add("starting",  "Starting game",         "Starting game",         "Starting game",         "Starting game",         "Iniciando el juego",              "Starting game",         "Starting game",         "Iniciando o jogo");
        add("verify",    "Verifying every game file","Verifying every game file","Verifying every game file","Verifying every game file","Verificando todos los archivos del juego","Verifying every game file","Verifying every game file","Verificando todos os arquivos do jogo");
        // The positional placeholders take two integer arguments, the first before the slash and
        // the second after it, in every column.
        add("verify_n",  "%1$d / %2$d files",   "%1$d / %2$d files",   "%1$d / %2$d files",   "%1$d / %2$d files",   "%1$d / %2$d archivos",   "%1$d / %2$d files",   "%1$d / %2$d files",   "%1$d / %2$d arquivos");
        add("download",  "Downloading game files", "Downloading game files", "Downloading game files", "Downloading game files", "Descargando archivos del juego", "Downloading game files", "Downloading game files", "Baixando arquivos do jogo");
        add("patch",     "Downloading the update","Downloading the update","Downloading the update","Downloading the update","Descargando la actualización",   "Downloading the update","Downloading the update","Baixando a atualização");
        add("repair",    "Repairing game files",  "Repairing game files",  "Repairing game files",  "Repairing game files",  "Reparando archivos del juego",    "Repairing game files",  "Repairing game files",  "Reparando arquivos do jogo");
        add("finish",    "Finishing up",          "Finishing up",          "Finishing up",          "Finishing up",          "Terminando",                      "Finishing up",          "Finishing up",          "Finalizando");
        add("repair_short","Repair game files",   "Repair game files",     "Repair game files",     "Repair game files",     "Reparar archivos del juego",      "Repair game files",     "Repair game files",     "Reparar arquivos do jogo");
        // Takes one %s argument, which can be any object, because %s formats its argument with
        // String.valueOf.
        add("left",      "About %s left",          "About %s left",          "About %s left",          "About %s left",          "Faltan unos %s",             "About %s left",          "About %s left",          "Cerca de %s restantes");
        // This row has no placeholder, so it can be fetched with of, or with f, which would ignore
        // any arguments passed.
        add("t_lt1",      "1 min",          "1 min",          "1 min",          "1 min",          "1 min",          "1 min",          "1 min",          "1 min");
        // %d accepts only integral types such as Integer or Long. A Double here makes
        // String.format throw IllegalFormatConversionException.
        add("t_min",     "%d min",         "%d min",         "%d min",         "%d min",         "%d min",         "%d min",         "%d min",         "%d min");
        // Takes two integers, the first before "h" and the second before "min". For example,
        // f("t_h", 1, 5) gives "1 h 5 min".
        add("t_h",       "%1$d h %2$d min","%1$d h %2$d min","%1$d h %2$d min","%1$d h %2$d min","%1$d h %2$d min","%1$d h %2$d min","%1$d h %2$d min","%1$d h %2$d min");
        // Takes one %s argument, placed before the rest of the sentence in every column.
        add("to_dl","%s to download.","%s to download.","%s to download.","%s to download.","%s por descargar.","%s to download.","%s to download.","%s para baixar.");
        add("metered",   "You are on mobile data, this can use a lot of your plan.","You are on mobile data, this can use a lot of your plan.","You are on mobile data, this can use a lot of your plan.","You are on mobile data, this can use a lot of your plan.","Estás usando datos móviles; esto puede consumir mucho de tu plan.","You are on mobile data, this can use a lot of your plan.","You are on mobile data, this can use a lot of your plan.","Você está usando dados móveis, isso pode consumir muito do seu plano.");

        // Setup.
        add("welcome",   "Welcome to CHRONICLES", "Welcome to CHRONICLES", "Welcome to CHRONICLES", "Welcome to CHRONICLES", "Bienvenido a CHRONICLES",          "Welcome to CHRONICLES", "Welcome to CHRONICLES", "Bem-vindo ao CHRONICLES");
        add("first",     "The game needs to download its files first.","The game needs to download its files first.","The game needs to download its files first.","The game needs to download its files first.","El juego necesita descargar sus archivos primero.","The game needs to download its files first.","The game needs to download its files first.","O jogo precisa baixar os arquivos primeiro.");
        add("req_t",     "Update required",       "Update required",       "Update required",       "Update required",       "Actualización obligatoria", "Update required",        "Update required",       "Atualização necessária");
        add("avail_t",   "Update available",      "Update available",      "Update available",      "Update available",      "Actualización disponible",  "Update available",        "Update available",      "Atualização disponível");
        add("ready_msg",  "A new version of the game is ready.","A new version of the game is ready.","A new version of the game is ready.","A new version of the game is ready.","Hay una versión nueva del juego lista.","A new version of the game is ready.","A new version of the game is ready.","Uma nova versão do jogo está pronta.");
        add("b_download","Download",              "Download",              "Download",              "Download",              "Descargar",                 "Download",              "Download",              "Baixar");
        add("b_update",  "Update",                "Update",                "Update",                "Update",                "Actualizar",                "Update",                "Update",                "Atualizar");
        add("b_later",   "Later",                 "Later",                 "Later",                 "Later",                 "Más tarde",                  "Later",                 "Later",                 "Depois");
        add("b_retry",   "Retry",                 "Retry",                 "Retry",                 "Retry",                 "Reintentar",                 "Retry",                 "Retry",                 "Tentar de novo");
        add("b_continue","Continue",              "Continue",              "Continue",              "Continue",              "Continuar",                  "Continue",              "Continue",              "Continuar");
        add("b_install", "Install",               "Install",               "Install",               "Install",               "Instalar",                   "Install",               "Install",               "Instalar");
        add("b_play",    "Play",                  "Play",                  "Play",                  "Play",                  "Jugar",                      "Play",                  "Play",                  "Jogar");

        // Device checks.
        add("dev_t",     "This device can't run CHRONICLES","This device can't run CHRONICLES","This device can't run CHRONICLES","This device can't run CHRONICLES","Este dispositivo no puede ejecutar CHRONICLES","This device can't run CHRONICLES","This device can't run CHRONICLES","Este aparelho não executa o CHRONICLES");
        add("dev_arm64", "CHRONICLES needs a 64-bit ARM device. Nothing was downloaded.","CHRONICLES needs a 64-bit ARM device. Nothing was downloaded.","CHRONICLES needs a 64-bit ARM device. Nothing was downloaded.","CHRONICLES needs a 64-bit ARM device. Nothing was downloaded.","CHRONICLES necesita un dispositivo ARM de 64 bits. No se descargó nada.","CHRONICLES needs a 64-bit ARM device. Nothing was downloaded.","CHRONICLES needs a 64-bit ARM device. Nothing was downloaded.","O CHRONICLES precisa de um aparelho ARM de 64 bits. Nada foi baixado.");
        add("dev_vulkan","CHRONICLES needs a graphics chip with Vulkan 1.1. Nothing was downloaded.","CHRONICLES needs a graphics chip with Vulkan 1.1. Nothing was downloaded.","CHRONICLES needs a graphics chip with Vulkan 1.1. Nothing was downloaded.","CHRONICLES needs a graphics chip with Vulkan 1.1. Nothing was downloaded.","CHRONICLES necesita un chip gráfico con Vulkan 1.1. No se descargó nada.","CHRONICLES needs a graphics chip with Vulkan 1.1. Nothing was downloaded.","CHRONICLES needs a graphics chip with Vulkan 1.1. Nothing was downloaded.","O CHRONICLES precisa de um chip gráfico com Vulkan 1.1. Nada foi baixado.");
        add("dev_ram_t", "Low memory",           "Low memory",           "Low memory",           "Low memory",           "Poca memoria",              "Low memory",           "Low memory",           "Pouca memória");
        // The single %s is filled in by the caller. The "4 GB" figure is fixed text and is not
        // computed here.
        add("dev_ram",   "CHRONICLES needs at least 4 GB of memory and this device has %s. It may close or run slowly.","CHRONICLES needs at least 4 GB of memory and this device has %s. It may close or run slowly.","CHRONICLES needs at least 4 GB of memory and this device has %s. It may close or run slowly.","CHRONICLES needs at least 4 GB of memory and this device has %s. It may close or run slowly.","CHRONICLES necesita al menos 4 GB de memoria y este dispositivo tiene %s. Puede cerrarse o ir lento.","CHRONICLES needs at least 4 GB of memory and this device has %s. It may close or run slowly.","CHRONICLES needs at least 4 GB of memory and this device has %s. It may close or run slowly.","O CHRONICLES precisa de pelo menos 4 GB de memória e este aparelho tem %s. O jogo pode fechar ou ficar lento.");
        add("b_anyway",  "Continue anyway",       "Continue anyway",       "Continue anyway",       "Continue anyway",       "Continuar de todos modos",   "Continue anyway",       "Continue anyway",       "Continuar mesmo assim");

        // Errors.
        add("nospace_t", "Not enough space",      "Not enough space",      "Not enough space",      "Not enough space",      "No hay espacio suficiente", "Not enough space",      "Not enough space",      "Espaço insuficiente");
        // Takes one %s argument, the amount of space named in the sentence, as supplied by the
        // caller.
        add("nospace",   "The game needs %s free. Free up some space and try again.","The game needs %s free. Free up some space and try again.","The game needs %s free. Free up some space and try again.","The game needs %s free. Free up some space and try again.","El juego necesita %s libres. Libera espacio e inténtalo de nuevo.","The game needs %s free. Free up some space and try again.","The game needs %s free. Free up some space and try again.","O jogo precisa de %s livres. Libere espaço e tente de novo.");
        add("nonet_t",   "No connection",         "No connection",         "No connection",         "No connection",         "Sin conexión",               "No connection",         "No connection",         "Sem conexão");
        add("nonet_first","Connect to the internet to download the game.","Connect to the internet to download the game.","Connect to the internet to download the game.","Connect to the internet to download the game.","Conéctate a internet para descargar el juego.","Connect to the internet to download the game.","Connect to the internet to download the game.","Conecte-se à internet para baixar o jogo.");
        add("nonet_finish","Connect to the internet to finish downloading.","Connect to the internet to finish downloading.","Connect to the internet to finish downloading.","Connect to the internet to finish downloading.","Conéctate a internet para terminar la descarga.","Connect to the internet to finish downloading.","Connect to the internet to finish downloading.","Conecte-se à internet para concluir o download.");
        add("nonet_update","Connect to the internet to finish updating.","Connect to the internet to finish updating.","Connect to the internet to finish updating.","Connect to the internet to finish updating.","Conéctate a internet para terminar de actualizar.","Connect to the internet to finish updating.","Connect to the internet to finish updating.","Conecte-se à internet para concluir a atualização.");
        add("untrusted", "The update server sent files we can't trust. Please try again later.","The update server sent files we can't trust. Please try again later.","The update server sent files we can't trust. Please try again later.","The update server sent files we can't trust. Please try again later.","El servidor de actualizaciones envió archivos no confiables. Inténtalo más tarde.","The update server sent files we can't trust. Please try again later.","The update server sent files we can't trust. Please try again later.","O servidor de atualização enviou arquivos não confiáveis. Tente mais tarde.");
        add("check_fail","Couldn't check for updates. Check your connection and try again.","Couldn't check for updates. Check your connection and try again.","Couldn't check for updates. Check your connection and try again.","Couldn't check for updates. Check your connection and try again.","No se pudo buscar actualizaciones. Revisa tu conexión e inténtalo de nuevo.","Couldn't check for updates. Check your connection and try again.","Couldn't check for updates. Check your connection and try again.","Não foi possível verificar atualizações. Verifique a conexão e tente de novo.");
        add("code_repair","Game files need repair. Connect to the internet and try again.","Game files need repair. Connect to the internet and try again.","Game files need repair. Connect to the internet and try again.","Game files need repair. Connect to the internet and try again.","Hay que reparar los archivos del juego. Conéctate a internet e inténtalo de nuevo.","Game files need repair. Connect to the internet and try again.","Game files need repair. Connect to the internet and try again.","Os arquivos do jogo precisam de reparo. Conecte-se à internet e tente de novo.");

        // Paused download.
        add("paused_t",  "Download paused",       "Download paused",       "Download paused",       "Download paused",       "Descarga en pausa",         "Download paused",       "Download paused",       "Download pausado");
        add("paused",    "It continues where it stopped.","It continues where it stopped.","It continues where it stopped.","It continues where it stopped.","Continúa donde se quedó.","It continues where it stopped.","It continues where it stopped.","Continua de onde parou.");
        add("paused_net","Check your connection. It continues where it stopped.","Check your connection. It continues where it stopped.","Check your connection. It continues where it stopped.","Check your connection. It continues where it stopped.","Revisa tu conexión. Continúa donde se quedó.","Check your connection. It continues where it stopped.","Check your connection. It continues where it stopped.","Verifique a conexão. Continua de onde parou.");
        add("paused_note","Tap to continue the download.","Tap to continue the download.","Tap to continue the download.","Tap to continue the download.","Toca para continuar la descarga.","Tap to continue the download.","Tap to continue the download.","Toque para continuar o download.");

        // Launcher update.
        add("apk_must_t","App update required",   "App update required",    "App update required",   "App update required",   "Actualización de la app obligatoria","App update required","App update required","Atualização do app necessária");
        add("apk_t",     "App update available",  "App update available",   "App update available",  "App update available",  "Actualización de la app disponible", "App update available", "App update available", "Atualização do app disponível");
        // Uses %1$s and %2$s, so the same two arguments fill the same places in every column, even
        // where a translation reorders the sentence around them.
        add("apk_msg",   "A new version of the app is ready (%1$s, %2$s). It installs over this one and your game files stay. Do not uninstall the app to update.","A new version of the app is ready (%1$s, %2$s). It installs over this one and your game files stay. Do not uninstall the app to update.","A new version of the app is ready (%1$s, %2$s). It installs over this one and your game files stay. Do not uninstall the app to update.","A new version of the app is ready (%1$s, %2$s). It installs over this one and your game files stay. Do not uninstall the app to update.","Hay una versión nueva de la app (%1$s, %2$s). Se instala encima de esta y tus archivos del juego se mantienen. No desinstales la app para actualizar.","A new version of the app is ready (%1$s, %2$s). It installs over this one and your game files stay. Do not uninstall the app to update.","A new version of the app is ready (%1$s, %2$s). It installs over this one and your game files stay. Do not uninstall the app to update.","Uma nova versão do app está pronta (%1$s, %2$s). Ela é instalada sobre esta e seus arquivos do jogo continuam. Não desinstale o app para atualizar.");
        add("apk_must",  "Please install it to keep playing.","Please install it to keep playing.","Please install it to keep playing.","Please install it to keep playing.","Instálala para seguir jugando.","Please install it to keep playing.","Please install it to keep playing.","Instale para continuar jogando.");
        add("allow_t",   "Allow install",         "Allow install",         "Allow install",         "Allow install",         "Permitir instalación",       "Allow install",         "Allow install",         "Permitir instalação");
        add("allow",     "Allow installs from this source for CHRONICLES in the system settings, then come back and tap Install.","Allow installs from this source for CHRONICLES in the system settings, then come back and tap Install.","Allow installs from this source for CHRONICLES in the system settings, then come back and tap Install.","Allow installs from this source for CHRONICLES in the system settings, then come back and tap Install.","Permite que CHRONICLES instale apps en los ajustes del sistema, vuelve aquí y toca Instalar.","Allow installs from this source for CHRONICLES in the system settings, then come back and tap Install.","Allow installs from this source for CHRONICLES in the system settings, then come back and tap Install.","Permita instalações desta fonte para o CHRONICLES nas configurações do sistema, depois volte e toque em Instalar.");
        add("apk_dl",    "Downloading the app",   "Downloading the app",   "Downloading the app",   "Downloading the app",   "Descargando la app",         "Downloading the app",   "Downloading the app",   "Baixando o app");
        add("installing","Follow the system prompt to install.","Follow the system prompt to install.","Follow the system prompt to install.","Follow the system prompt to install.","Sigue el aviso del sistema para instalar.","Follow the system prompt to install.","Follow the system prompt to install.","Siga o aviso do sistema para instalar.");
        add("apk_fail_t","App update failed",     "App update failed",      "App update failed",     "App update failed",     "No se pudo actualizar la app","App update failed",  "App update failed",     "Falha ao atualizar o app");
        add("apk_fail_net","Check your connection and try again.","Check your connection and try again.","Check your connection and try again.","Check your connection and try again.","Revisa tu conexión e inténtalo de nuevo.","Check your connection and try again.","Check your connection and try again.","Verifique a conexão e tente de novo.");
        add("apk_fail",  "The app could not be installed.","The app could not be installed.","The app could not be installed.","The app could not be installed.","No se pudo instalar la app.","The app could not be installed.","The app could not be installed.","Não foi possível instalar o app.");

        // Data usage labels.
        add("no_data",   "no data used",          "no data used",          "no data used",          "no data used",          "sin usar datos",            "no data used",          "no data used",          "sem uso de dados");
        add("on_mobile", "using mobile data",     "using mobile data",     "using mobile data",     "using mobile data",     "usando datos móviles",  "using mobile data",     "using mobile data",     "usando dados móveis");
        // The same string sits in all eight columns, so this label reads the same whatever lang
        // is.
        add("on_wifi",   "Wi-Fi",                 "Wi-Fi",                 "Wi-Fi",                 "Wi-Fi",                 "Wi-Fi",                 "Wi-Fi",                 "Wi-Fi",                 "Wi-Fi");

        // Notification.
        add("note_channel", "Game download",       "Game download",         "Game download",         "Game download",         "Descarga del juego",         "Game download",         "Game download",         "Download do jogo");
    }

    /**
     * Maps a locale to a column index using only its language code. Any region counts, so es_MX
     * and es_ES both give 4, and pt_BR and pt_PT both give 7. Every other language, and a locale
     * with an empty language, gives 0.
     */
    static int pick(Locale loc) {
        // Locale.getLanguage returns the lowercase language code, so the comparisons below can be
        // exact.
        String language = loc.getLanguage();
        if ("es".equals(language)) return 4;
        if ("pt".equals(language)) return 7;
        // English is column 0 and is also the fallback column used by of.
        return 0;
    }
}
