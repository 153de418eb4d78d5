/*
 * Gathers the repository flows into one PimState and exposes separate StateFlows for Pro status,
 * license plan, accessory, hidden values, appearance, preferences, lock state, one-shot screen
 * requests, toasts and the photo version. Each setter writes to Settings first and then
 * republishes the matching flow, because the flows are filled from Settings and do not watch it.
 * Data actions launch repository calls in viewModelScope, and some then show a toast, schedule
 * PimWork jobs or post notifications. At construction it seeds categories, schedules reminders,
 * refreshes rates, revalidates the license and refreshes the widget after data changes.
 */
package app.pim.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.pim.data.Backup
import app.pim.data.Category
import app.pim.data.Expense
import app.pim.data.ExpenseInput
import app.pim.data.Goal
import app.pim.data.LicenseClient
import app.pim.data.PimDatabase
import app.pim.data.PimRepository
import app.pim.data.Profile
import app.pim.data.Rates
import app.pim.data.RecordResult
import app.pim.data.Settings
import app.pim.data.WaitingItem
import app.pim.data.WaitingStatus
import app.pim.data.Wallet
import app.pim.notify.ExpenseNotifier
import app.pim.notify.PimWork
import app.pim.ui.theme.Appearance
import app.pim.widget.PimWidget
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn

/**
 * Estado + ações da tela. Os dados do repositório chegam à tela como
 * StateFlow.
 */
class PimViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = PimRepository(PimDatabase.get(app))
    val settings = Settings(app)

    /**
     * Eight sources are needed, so the inner combine packs four of them into Core and the outer
     * combine adds the rest. Nothing is emitted until every source has emitted at least once;
     * until then the value is the bare PimState(). Eagerly starts collecting at construction, so
     * the state stays current even with no subscriber.
     */
    val state: StateFlow<PimState> = combine(
        combine(repo.profile, repo.goal, repo.categories, repo.goals, ::Core),
        repo.expenses, repo.wallets, repo.waiting,
    ) { core, expenses, wallets, waiting ->
        PimState(
            loaded = true,
            profile = core.profile,
            goal = core.goal,
            categories = core.categories,
            goals = core.goals,
            expenses = expenses,
            wallets = wallets,
            waiting = waiting,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, PimState())

    /**
     * Starts from settings.isPro and changes only through publishPro.
     */
    private val _isPro = MutableStateFlow(settings.isPro)
    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    /** Cliente das licenças (chave do Pro). */
    private val licenses = LicenseClient(settings)

    /** Plano da licença ativa, ou null. */
    private val _licensePlan = MutableStateFlow(
        if (settings.licenseActive) settings.licensePlan else null,
    )
    /**
     * Null whenever the license is not active, even if a plan name is still stored.
     */
    val licensePlan: StateFlow<String?> = _licensePlan.asStateFlow()

    private val _accessory = MutableStateFlow(settings.accessory)
    val accessory: StateFlow<String?> = _accessory.asStateFlow()

    /** Privacidade: esconde os valores na tela (fica guardado entre aberturas). */
    private val _hideValues = MutableStateFlow(settings.hideValues)
    val hideValues: StateFlow<Boolean> = _hideValues.asStateFlow()

    /** Aparência, lembrada entre aberturas; escura se não houver uma válida. */
    private val _appearance = MutableStateFlow(
        runCatching { Appearance.valueOf(settings.appearance.orEmpty()) }
            .getOrDefault(Appearance.DARK),
    )
    val appearance: StateFlow<Appearance> = _appearance.asStateFlow()

    /**
     * Holds a one-time snapshot of five settings, so every setter that touches one of them must
     * call publishPreferences afterwards.
     */
    private val _preferences = MutableStateFlow(readPreferences())
    val preferences: StateFlow<Preferences> = _preferences.asStateFlow()

    /**
     * Arguments are positional, so their order must match the Preferences constructor.
     */
    private fun readPreferences() = Preferences(
        settings.autoCapture,
        settings.anyApp,
        settings.lockEnabled,
        settings.reminderLevel,
        settings.ratesFetchedAt,
    )

    // Republica os ajustes após cada mudança.
    private fun publishPreferences() {
        _preferences.value = readPreferences()
    }

    /** Alterna esconder os valores e atualiza o widget. */
    fun toggleHide() {
        // Flips the in-memory value, persists it, then refreshes the widget in a coroutine so it
        // shows the new hidden or visible state.
        val ocultar = !_hideValues.value
        _hideValues.value = ocultar
        settings.hideValues = ocultar
        viewModelScope.launch { PimWidget.refresh(getApplication()) }
    }

    /**
     * Stored by enum name, which the initializer above parses back with valueOf; an unknown name
     * falls back to DARK.
     */
    fun setAppearance(value: Appearance) {
        _appearance.value = value
        settings.appearance = value.name
    }

    // --- Fechadura do app e atalhos de notificação -------------------------

    private val _locked = MutableStateFlow(false)
    /**
     * Always starts unlocked on a new view model and is never persisted, unlike the lockEnabled
     * preference.
     */
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /** Trava o app. */
    fun lock() { _locked.value = true }

    fun unlock() { _locked.value = false }

    /**
     * One-shot flag: the screen must call consumeAddRequest after acting on it. A StateFlow
     * ignores setting the same value again, so a second requestAdd while it is still true would
     * not be seen.
     */
    private val _addRequested = MutableStateFlow(false)
    val addRequested: StateFlow<Boolean> = _addRequested.asStateFlow()

    /** Pede para a interface abrir a folha de novo lançamento. */
    fun requestAdd() { _addRequested.value = true }

    fun consumeAddRequest() { _addRequested.value = false }

    private val _recapRequested = MutableStateFlow(false)
    val recapRequested: StateFlow<Boolean> = _recapRequested.asStateFlow()

    /** Pede para a interface abrir o resumo. */
    fun requestRecap() { _recapRequested.value = true }

    fun consumeRecapRequest() { _recapRequested.value = false }

    /**
     * Null means no message. The same text set twice in a row does not emit again unless
     * clearToast runs in between.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /** Versão da foto (muda quando uma foto nova é importada). */
    private val _photoVersion = MutableStateFlow(System.currentTimeMillis())
    /**
     * Starts at creation time and is bumped by importPhoto after each write, so the screen can
     * tell that the same file path now holds a new image.
     */
    val photoVersion: StateFlow<Long> = _photoVersion.asStateFlow()

    // --- Ciclo de vida da tela --------------------------------------------

    init {
        // Runs in its own coroutine; the steps below do not wait for seeding to finish.
        viewModelScope.launch { repo.seedCategories() }
        // Os lembretes do nível salvo (o padrão também) ficam agendados desde a abertura.
        PimWork.scheduleReminders(getApplication(), settings.reminderLevel)
        // A cada mudança dos dados (com debounce), sincroniza o widget.
        viewModelScope.launch {
            // drop(1) skips the value present when collection starts, so only real changes trigger
            // a refresh. With debounce(500), a burst of updates less than 500 ms apart produces a
            // single refresh after the last one.
            state.drop(1).debounce(500).collect {
                PimWidget.refresh(getApplication())
            }
        }
        // Cotação do dia: atualiza ao abrir, sem forçar.
        viewModelScope.launch { Rates.refresh(settings) }

        // Licença já comprada: revalida em segundo plano e republica o Pro.
        viewModelScope.launch {
            // publishPro runs after revalidation returns, whatever its outcome.
            licenses.revalidateIfNeeded()
            publishPro()
        }
    }

    // --- Ajustes -----------------------------------------------------------

    /** Publica o estado do Pro e (des)agenda o trabalho diário do Pro. */
    private fun publishPro() {
        // Activation, deactivation, the debug toggle and startup revalidation all end here, so the
        // flows, the daily Pro job and the widget follow settings.isPro together.
        val pro = settings.isPro
        _isPro.value = pro
        _licensePlan.value = if (settings.licenseActive) settings.licensePlan else null
        PimWork.scheduleProDaily(getApplication(), pro)
        // Pro vira/deixa de ser: o widget acompanha
        viewModelScope.launch { PimWidget.refresh(getApplication()) }
    }

    /** Ativa uma chave; onResult recebe null ou a mensagem de erro. */
    fun activateLicense(key: String, onResult: (String?) -> Unit) =
        viewModelScope.launch {
            // Only success shows a toast; on failure the message is passed to the caller instead.
            when (val outcome = licenses.activate(key)) {
                is LicenseClient.Outcome.Active -> {
                    publishPro()
                    _toast.value = "Pim Pro ativado (${outcome.plan}). Obrigado!"
                    onResult(null)
                }
                is LicenseClient.Outcome.Failed -> onResult(outcome.message)
            }
        }

    /** Libera esta chave para usar em outro celular. */
    fun deactivateLicense() = viewModelScope.launch {
        // publishPro runs only after deactivate returns, so the flows reflect the updated
        // settings.
        licenses.deactivate()
        publishPro()
        _toast.value = "Chave liberada para usar em outro celular"
    }

    /** Debug: liga/desliga o Pro na mão. */
    fun setPro(enabled: Boolean) {
        settings.debugPro = enabled
        publishPro()
    }

    fun setAccessory(name: String?) {
        settings.accessory = name
        _accessory.value = name
    }

    // --- Metas -------------------------------------------------------------

    fun addGoal(goal: Goal) = viewModelScope.launch { repo.addGoal(goal) }

    fun deleteGoal(goal: Goal) = viewModelScope.launch { repo.deleteGoal(goal) }

    /** Guarda um valor na Meta indicada. */
    fun saveToGoal(amount: BigDecimal, goalId: Long) =
        viewModelScope.launch { repo.saveToGoal(amount, goalId) }

    /** Orçamento por categoria. */
    fun setBudget(category: Category, amount: BigDecimal?) =
        viewModelScope.launch { repo.setBudget(category, amount) }

    fun setAutoCapture(enabled: Boolean) {
        settings.autoCapture = enabled
        publishPreferences()
    }
    fun setAnyApp(enabled: Boolean) {
        settings.anyApp = enabled
        publishPreferences()
    }
    fun setLockEnabled(enabled: Boolean) {
        settings.lockEnabled = enabled
        publishPreferences()
    }
    fun setReminderLevel(level: Int) {
        // Reminders are rescheduled at once with the new level before the preferences are
        // republished.
        settings.reminderLevel = level
        PimWork.scheduleReminders(getApplication(), level)
        publishPreferences()
    }

    /** Pedido explícito: força a atualização da cotação. */
    fun refreshRates() = viewModelScope.launch {
        // force = true asks for a fetch even when the startup refresh already ran. Preferences are
        // republished afterwards so ratesFetchedAt reflects any new fetch time.
        val updated = Rates.refresh(settings, force = true)
        _toast.value = if (updated) {
            "Cotação do dia atualizada"
        } else {
            "Sem internet: mantive a última cotação"
        }
        publishPreferences()
    }

    fun clearToast() { _toast.value = null }

    // --- Ações de dados ----------------------------------------------------

    fun completeOnboarding(profile: Profile, goal: Goal, wallet: Wallet?) =
        viewModelScope.launch {
            repo.completeOnboarding(profile, goal, wallet)
        }

    fun updateProfile(profile: Profile) = viewModelScope.launch { repo.updateProfile(profile) }

    fun updateGoal(goal: Goal) = viewModelScope.launch { repo.updateGoal(goal) }

    /** Registra um gasto; com Pro, o aviso de orçamento vira notificação. */
    fun recordExpense(input: ExpenseInput, onResult: (String?) -> Unit) =
        viewModelScope.launch {
            // A Saved result always posts the confirmation notification. The budget alert is
            // posted only when Pro is on at that moment and the repository returned an alert,
            // always under BUDGET_ALERT_ID.
            when (val result = repo.recordExpense(input)) {
                is RecordResult.Saved -> {
                    ExpenseNotifier.notify(getApplication(), result.message)
                    if (isPro.value) result.budgetAlert?.let { alert ->
                        ExpenseNotifier.remind(getApplication(), alert.title, alert.body, BUDGET_ALERT_ID)
                    }
                    onResult(null)
                }
                is RecordResult.Invalid -> onResult(result.reason)
            }
        }

    fun updateExpense(old: Expense, edited: Expense) =
        viewModelScope.launch { repo.updateExpense(old, edited) }

    fun deleteExpense(expense: Expense) = viewModelScope.launch {
        repo.deleteExpense(expense)
        // The toast is set only after the deletion coroutine call has returned.
        _toast.value = "Gasto apagado e valor devolvido à carteira"
    }

    fun answerWorthIt(expense: Expense, value: Int) =
        viewModelScope.launch { repo.answerWorthIt(expense.id, value) }

    fun saveWallet(wallet: Wallet) = viewModelScope.launch { repo.saveWallet(wallet) }
    fun deleteWallet(wallet: Wallet) = viewModelScope.launch { repo.deleteWallet(wallet) }

    fun saveCategory(category: Category) = viewModelScope.launch { repo.saveCategory(category) }
    fun deleteCategory(category: Category) = viewModelScope.launch { repo.deleteCategory(category) }

    fun addWaiting(item: WaitingItem) = viewModelScope.launch {
        // The id returned by the insert is needed to schedule the release job for this item at
        // releaseAt.
        val id = repo.addWaiting(item)
        PimWork.scheduleRelease(getApplication(), id, item.releaseAt)
    }

    fun decideWaiting(item: WaitingItem, status: WaitingStatus) =
        viewModelScope.launch { repo.decideWaiting(item, status) }

    // --- Arquivos ----------------------------------------------------------

    /** Exporta planilha CSV para a Uri escolhida no seletor de arquivos. */
    fun exportCsv(uri: Uri) = writeTo(uri, "Planilha salva") {
        // The snapshot is read inside the content lambda, so a failure there is caught by writeTo
        // and shown as a toast.
        val s = repo.snapshot()
        Backup.csv(s.expenses, s.wallets)
    }

    fun exportBackup(uri: Uri) = writeTo(uri, "Backup salvo. Guarde esse arquivo fora do celular também.") {
        Backup.toJson(repo.snapshot())
    }

    fun restoreBackup(uri: Uri) = viewModelScope.launch {
        // Any failure, whether the stream cannot be opened, the JSON cannot be parsed or the
        // restore fails, ends in onFailure, which shows its message or a fallback text.
        runCatching {
            val app = getApplication<Application>()
            val text = withContext(Dispatchers.IO) {
                app.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    ?: throw IllegalStateException("Não consegui abrir o arquivo escolhido.")
            }
            val snapshot = Backup.fromJson(text)
            repo.restore(snapshot)
        }.onSuccess {
            _toast.value = "Backup restaurado"
        }.onFailure {
            _toast.value = it.message ?: "Não consegui restaurar o backup."
        }
    }

    /**
     * content() runs before the output stream is opened, so nothing is written if building the
     * text fails. The text is encoded with the default charset, which is UTF-8 on Android.
     */
    private fun writeTo(uri: Uri, success: String, content: suspend () -> String) =
        viewModelScope.launch {
            val app = getApplication<Application>()
            runCatching {
                val text = content()
                withContext(Dispatchers.IO) {
                    app.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
                        ?: throw IllegalStateException("Não consegui criar o arquivo.")
                }
            }.onSuccess { _toast.value = success }
                .onFailure { _toast.value = it.message ?: "Não consegui salvar o arquivo." }
        }

    /** Importa a foto escolhida: reduz, salva em filesDir, devolve o caminho. */
    suspend fun importPhoto(uri: Uri): String? = withContext(Dispatchers.IO) {
        // The whole import runs on the IO dispatcher, and any exception makes the function return
        // null.
        val app = getApplication<Application>()
        runCatching {
            // Primeiro passo: só lê as dimensões, sem carregar a imagem.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Finds the largest power-of-two sample that keeps both sides at or above PHOTO_SIZE.
            // For example, with a 3000 by 2000 photo, sample 1 passes (1500 and 1000), then sample
            // 2 stops it (750 and 500, and 500 < 512), so the image is decoded at sample 2.
            while (opts.outWidth / (sample * 2) >= PHOTO_SIZE && opts.outHeight / (sample * 2) >= PHOTO_SIZE) {
                sample *= 2
            }
            // A second stream is needed because the bounds pass above used up the first. A null
            // stream or a failed decode returns null.
            val bitmap = app.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return@runCatching null

            // The fixed name means each import overwrites the previous photo; it is saved as JPEG
            // at quality 88.
            val file = File(app.filesDir, "profile.jpg")
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
            }
            // Bumped only after the file has been written successfully.
            _photoVersion.value = System.currentTimeMillis()
            file.absolutePath
        }.getOrNull()
    }

    /**
     * Groups the four values of the inner combine so the outer combine can take them as one
     * argument.
     */
    data class Core(
        val profile: Profile?,
        val goal: Goal?,
        val categories: List<Category>,
        val goals: List<Goal>,
    )

    private companion object {
        /** Notificação de aviso de orçamento. */
        const val BUDGET_ALERT_ID = 300
        /**
         * Minimum size for each side that the sampling loop in importPhoto keeps the decoded photo
         * above.
         */
        const val PHOTO_SIZE = 512
    }
}
